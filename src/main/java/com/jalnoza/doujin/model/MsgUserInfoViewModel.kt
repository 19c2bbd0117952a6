/*
 * Performs friend and blacklist actions for a user profile through the IM friend service and
 * NimFriendUtil. Adding and deleting a friend echo the caller's MsgChatParams on success and post
 * null on failure, so observers get a value either way. The blacklist calls pass through whatever
 * Boolean NimFriendUtil reports. Every action shows DATA_LOADING first and dismisses it in its
 * callback.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.friend.FriendService
import com.netease.nimlib.sdk.friend.constant.VerifyType
import com.netease.nimlib.sdk.friend.model.AddFriendData
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.entity.MsgChatParams
import com.jalnoza.doujin.util.nim.NimCallback
import com.jalnoza.doujin.util.nim.NimFriendUtil

// 用户信息
class MsgUserInfoViewModel : AppViewModel() {

    val addFriendLiveData = MutableLiveData<MsgChatParams>()
    val deleteFriendLiveData = MutableLiveData<MsgChatParams>()
    val addBlackLiveData = MutableLiveData<Boolean>()
    val removeBlackLiveData = MutableLiveData<Boolean>()

    fun addFriend(params: MsgChatParams) {
        DATA_LOADING.show()
        val addfriendMessage = "直接添加好友"
        // DIRECT_ADD adds the friend without a verification step, and the fixed message is sent
        // along with the request.
        val data = AddFriendData(params.id, VerifyType.DIRECT_ADD, addfriendMessage)
        NIMClient.getService(FriendService::class.java).addFriend(data)
            .setCallback(object : RequestCallbackWrapper<Void?>() {
                override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                    ConfigIM.debug("addFriend: $code")
                    DATA_LOADING.dismiss()
                    if (code == 200) {
                        addFriendLiveData.value = params
                    } else {
                        // Posting null instead of nothing still notifies observers, and lets them
                        // tell a failure apart from a success that carries the params.
                        addFriendLiveData.value = null
                    }
                }
            })
    }

    fun deleteFriend(params: MsgChatParams) {
        DATA_LOADING.show()
        // The second argument is the SDK's flag for also deleting the alias stored for this
        // friend.
        NIMClient.getService(FriendService::class.java).deleteFriend(params.id, true)
            .setCallback(object : RequestCallbackWrapper<Void?>() {
                override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                    ConfigIM.debug("deleteFriend: $code")
                    DATA_LOADING.dismiss()
                    if (code == 200) {
                        deleteFriendLiveData.value = params
                    } else {
                        deleteFriendLiveData.value = null
                    }
                }
            })
    }

    fun addToBlackList(account: String) {
        DATA_LOADING.show()
        NimFriendUtil.addToBlackList(account, object : NimCallback<Boolean> {
            override fun onResult(result: Boolean?) {
                DATA_LOADING.dismiss()
                // The result is nullable, so this LiveData may receive null as well as true or
                // false.
                addBlackLiveData.value = result
            }
        })
    }

    fun removeFromBlackList(account: String) {
        DATA_LOADING.show()
        NimFriendUtil.removeFromBlackList(account, object : NimCallback<Boolean> {
            override fun onResult(result: Boolean?) {
                DATA_LOADING.dismiss()
                removeBlackLiveData.value = result
            }
        })
    }

}
