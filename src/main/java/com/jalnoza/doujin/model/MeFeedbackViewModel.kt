/*
 * Submits feedback text and signals success through a Boolean LiveData.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.result.AppResult
import com.jalnoza.doujin.app.AppViewModel

class MeFeedbackViewModel : AppViewModel() {

    val isFeedbackSuccessLiveData = MutableLiveData<Boolean>()

    /**
     * The request runs under DATA_LOADING. Only success sets true; a failure leaves the value
     * unchanged.
     */
    fun feedBack(content: String) {
        http(mApiStores.feedBack(content), DATA_LOADING, object : AppCallback<Any>() {
            override fun onHttpSuccess(result: AppResult<Any>) {
                isFeedbackSuccessLiveData.value = true
            }
        })
    }
}
