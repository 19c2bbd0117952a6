/*
 * Drives the first steps of password recovery: sendSms requests an "updatePwd" code for a phone,
 * and nextCheckCode submits phone and code, publishing the returned JSON object through
 * nextLiveData. Both calls go through the shared http helper with DATA_LOADING.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.result.AppResult
import com.jalnoza.doujin.app.AppViewModel

class ForgetPasswordViewModel : AppViewModel() {

    val isSmsSuccessLiveData = MutableLiveData<Boolean>()
    val nextLiveData = MutableLiveData<JsonObject>()

    fun sendSms(phone: String) {
        http(mApiStores.sendSms("updatePwd", phone), DATA_LOADING, object : AppCallback<Any>() {
            override fun onHttpSuccess(result: AppResult<Any>) {
                // Set only to true; failures are left to AppCallback's own handling.
                isSmsSuccessLiveData.value = true
            }
        })
    }

    fun nextCheckCode(phone: String, smsCode: String) {
        http(mApiStores.updatePwdCheckCode(phone, smsCode), DATA_LOADING, object : AppCallback<JsonObject>() {
            override fun onHttpSuccess(result: AppResult<JsonObject>) {
                nextLiveData.value = result.data
            }
        })
    }
}
