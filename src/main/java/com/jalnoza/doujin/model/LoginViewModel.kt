/*
 * Requests a login SMS code and performs login. Each call runs under the loading indicator and
 * reports success only through its LiveData.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.result.AppResult
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.entity.User

class LoginViewModel : AppViewModel() {

    val isSmsSuccessLiveData = MutableLiveData<Boolean>()
    val loginLiveData = MutableLiveData<User>()

    /**
     * Sends the type "login" with the phone number. Only success sets true; a failure leaves the
     * value unchanged.
     */
    fun sendSms(phone: String) {
        http(mApiStores.sendSms("login", phone), DATA_LOADING, object : AppCallback<Any>() {
            override fun onHttpSuccess(result: AppResult<Any>) {
                isSmsSuccessLiveData.value = true
            }
        })
    }

    /**
     * params is passed to the login endpoint unchanged, and the returned user is posted without
     * being stored here.
     */
    fun login(params: Map<String, Any>) {
        http(mApiStores.login(params), DATA_LOADING, object : AppCallback<User>() {
            override fun onHttpSuccess(result: AppResult<User>) {
                loginLiveData.value = result.data
            }
        })
    }

}
