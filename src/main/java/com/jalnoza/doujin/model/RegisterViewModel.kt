/*
 * Drives phone registration in two calls: sendSms requests a code, then register submits the phone
 * number with that code and publishes the User that comes back.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.result.AppResult
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.entity.User

// 注册
class RegisterViewModel : AppViewModel() {

    val isSmsSuccessLiveData = MutableLiveData<Boolean>()
    val registerLiveData = MutableLiveData<User>()

    fun sendSms(phone: String) {
        http(mApiStores.sendSms("register", phone), DATA_LOADING, object : AppCallback<Any>() {
            override fun onHttpSuccess(result: AppResult<Any>) {
                // Only success posts to this LiveData, and the response body itself is ignored.
                isSmsSuccessLiveData.value = true
            }
        })
    }

    fun register(phone: String, smsCode: String) {
        http(mApiStores.register(phone, smsCode), DATA_LOADING, object : AppCallback<User>() {
            override fun onHttpSuccess(result: AppResult<User>) {
                // The User comes straight from the response data and is not otherwise checked
                // here.
                registerLiveData.value = result.data
            }
        })
    }

}
