/*
 * Sends a new display name to the server and signals success through a Boolean LiveData.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.result.AppResult
import com.jalnoza.doujin.app.AppViewModel

class MeUpdateNameViewModel : AppViewModel() {

    val isUpdateNameSuccessLiveData = MutableLiveData<Boolean>()

    /**
     * The request runs under DATA_LOADING. Only success sets true, and the name is not stored
     * locally here.
     */
    fun updateName(name: String) {
        http(mApiStores.updateName(name), DATA_LOADING, object : AppCallback<Any>() {
            override fun onHttpSuccess(result: AppResult<Any>) {
                isUpdateNameSuccessLiveData.value = true
            }
        })
    }

}
