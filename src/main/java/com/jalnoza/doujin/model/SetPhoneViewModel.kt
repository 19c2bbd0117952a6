/*
 * Drives a two-step phone change: sendSms requests a code for the number, then updatePhone submits
 * the number with that code. Each step reports success on its own LiveData, set to true only from
 * its success callback, and both pass DATA_LOADING to http.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.result.AppResult
import com.jalnoza.doujin.app.AppViewModel

class SetPhoneViewModel : AppViewModel() {

    /**
     * Only set to true; nothing here resets it to false.
     */
    val isSmsSuccessLiveData = MutableLiveData<Boolean>()
    val isUpdateSuccessLiveData = MutableLiveData<Boolean>()

    fun sendSms(phone: String) {
        http(
            mApiStores.sendSms("updatePhone", phone),
            DATA_LOADING, object : AppCallback<Any>() {
                override fun onHttpSuccess(result: AppResult<Any>) {
                    isSmsSuccessLiveData.value = true
                }
            }
        )
    }

    fun updatePhone(phone: String, smsCode: String) {
        http(
            mApiStores.updatePhone(phone, smsCode),
            DATA_LOADING, object : AppCallback<Any>() {
                override fun onHttpSuccess(result: AppResult<Any>) {
                    isUpdateSuccessLiveData.value = true
                }
            }
        )
    }
}
