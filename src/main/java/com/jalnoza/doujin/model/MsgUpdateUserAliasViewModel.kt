/*
 * Updates the alias stored for one friend account through the IM friend service and reports
 * success to observers.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.friend.FriendService
import com.netease.nimlib.sdk.friend.constant.FriendFieldEnum
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.app.ConfigIM

// 修改好友备注
class MsgUpdateUserAliasViewModel : AppViewModel() {

    val updateAliasLiveData = MutableLiveData<Boolean>()

    fun updateAlias(userId: String, alias: String) {
        DATA_LOADING.show()
        // The fields map holds only the ALIAS entry, so the alias is the only friend field this
        // call sends.
        val params = HashMap<FriendFieldEnum, Any>()
        params[FriendFieldEnum.ALIAS] = alias
        val service = NIMClient.getService(FriendService::class.java)
        service.updateFriendFields(userId, params).setCallback(object : RequestCallbackWrapper<Void>() {
            override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                ConfigIM.debug("updateFriendFields: $code ${exception?.toString()}")
                DATA_LOADING.dismiss()
                // A failure posts nothing to updateAliasLiveData, although the loading state above
                // has already been dismissed for every result.
                if (code == 200) {
                    updateAliasLiveData.value = true
                }
            }
        })
    }

}
