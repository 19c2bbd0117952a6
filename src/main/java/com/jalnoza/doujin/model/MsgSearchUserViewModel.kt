/*
 * Looks up users by account on the app server and adds them as NIM friends. searchUser keeps the
 * HttpCancel of the request it started and cancels it before starting another, so a new search
 * replaces the earlier one. addFriend posts the user on success and null on failure, so the
 * observer can tell the two apart.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.core.HttpCancel
import com.lib.base.http.result.AppResult
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.friend.FriendService
import com.netease.nimlib.sdk.friend.constant.VerifyType
import com.netease.nimlib.sdk.friend.model.AddFriendData
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.entity.User

class MsgSearchUserViewModel : AppViewModel() {

    //搜索用户
    private var httpCancel: HttpCancel? = null
    val searchUserLiveData =
        MutableLiveData<User?>()

    /**
     * searchUserLiveData gets the server's data on success, which may itself be null, and null on
     * failure.
     */
    fun searchUser(account: String) {
        if (httpCancel != null) {
            httpCancel!!.cancel()
        }
        httpCancel =
            http(mApiStores.selectCustomer(account), null, object : AppCallback<User?>() {
                override fun onHttpSuccess(result: AppResult<User?>) {
                    searchUserLiveData.setValue(result.data)
                }

                override fun onHttpFailure(result: AppResult<User?>) {
                    searchUserLiveData.setValue(null)
                }
            })
    }

    //添加用户
    val addFriendLiveData =
        MutableLiveData<User?>()

    fun addFriend(user: User) {
        //添加好友
        DATA_LOADING.show()
        // Requests a direct add with a fixed message; the dialog stays up until the callback
        // dismisses it.
        NIMClient.getService(FriendService::class.java)
            .addFriend(
                AddFriendData(
                    user.id,
                    VerifyType.DIRECT_ADD, "直接添加好友"
                )
            )
            .setCallback(object : RequestCallbackWrapper<Void?>() {
                override fun onResult(
                    code: Int,
                    result: Void?,
                    exception: Throwable?
                ) {
                    ConfigIM.debug("addFriend: $code")
                    DATA_LOADING.dismiss()
                    // Posting the user rather than true lets the observer know which user was
                    // added.
                    if (code == 200) {
                        addFriendLiveData.setValue(user)
                    } else {
                        addFriendLiveData.setValue(null)
                    }
                }
            })
    }
}
