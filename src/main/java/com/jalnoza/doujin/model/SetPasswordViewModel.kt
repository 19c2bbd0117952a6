/*
 * Saves a password on the server and reports success through isUpdateSuccessLiveData. A non-null
 * SetPasswordParams picks the updatePassword request, built from its phone and updatePwdSign,
 * while null picks addPassword with the password alone. Both requests pass DATA_LOADING to http.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.result.AppResult
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.entity.SetPasswordParams

class SetPasswordViewModel : AppViewModel() {

    /**
     * Only ever set to true, from a success callback; a failed request leaves it unchanged.
     */
    val isUpdateSuccessLiveData = MutableLiveData<Boolean>()

    fun updatePassword(password: String, params: SetPasswordParams?) {
        if (params != null) {
            http(
                mApiStores.updatePassword(params.phone, password, params.updatePwdSign),
                DATA_LOADING, object : AppCallback<Any>() {
                    override fun onHttpSuccess(result: AppResult<Any>) {
                        isUpdateSuccessLiveData.value = true
                    }
                }
            )
        } else {
            http(
                mApiStores.addPassword(password),
                DATA_LOADING, object : AppCallback<Any>() {
                    override fun onHttpSuccess(result: AppResult<Any>) {
                        isUpdateSuccessLiveData.value = true
                    }
                }
            )
        }
    }
}
