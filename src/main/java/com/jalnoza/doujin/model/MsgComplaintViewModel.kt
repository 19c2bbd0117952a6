/*
 * Sends a complaint about the current chat to the app server and reports success through
 * isComplaintSuccessLiveData.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.result.AppResult
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.entity.MsgChatParams

class MsgComplaintViewModel : AppViewModel() {

    val isComplaintSuccessLiveData =
        MutableLiveData<Boolean>()

    /**
     * The session type becomes 1 for P2P and 2 for any other type. Only success is posted, so a
     * failure leaves the LiveData unchanged.
     */
    fun complaint(params: MsgChatParams,content: String){
        http(mApiStores.complaint(
            content, params.id,
            if (params.type === SessionTypeEnum.P2P) 1 else 2
        ), DATA_LOADING,object : AppCallback<Any?>(){
            override fun onHttpSuccess(result: AppResult<Any?>) {
                isComplaintSuccessLiveData.setValue(true)
            }
        })
    }

}
