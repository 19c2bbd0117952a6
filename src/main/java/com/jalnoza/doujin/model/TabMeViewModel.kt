/*
 * Fetches the customer profile and publishes it to userInfoLiveData when the request succeeds.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.result.AppResult
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.entity.User

class TabMeViewModel : AppViewModel() {

    /**
     * Holds the latest profile and stays empty until the first successful fetch.
     */
    val userInfoLiveData = MutableLiveData<User>()

    fun getUserInfo() {
        // This call uses the http overload that takes no loading argument.
        http(
            mApiStores.getCustomerInfo(),
            object : AppCallback<User>() {
                override fun onHttpSuccess(result: AppResult<User>) {
                    userInfoLiveData.value = result.data
                }
            }
        )
    }
}
