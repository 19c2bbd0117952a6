/*
 * Loads a live room's details over HTTP and joins its NetEase NIM chat room, publishing room info
 * and messages through LiveData. Only a 200 result from enterChatRoom starts the history pull, the
 * repeating room-info refresh and the message observer. All three share mChatRoomInfo, which the
 * observer also uses to filter messages by room and to keep the online count. The loading
 * indicator is shown on entry and dismissed either when entry fails or when the history pull
 * answers. onCleared cancels the refresh task and unregisters the observer.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.LogUtils
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.result.AppResult
import com.lib.base.util.TaskUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.chatroom.ChatRoomService
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver
import com.netease.nimlib.sdk.chatroom.model.ChatRoomIndependentCallback
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage
import com.netease.nimlib.sdk.chatroom.model.ChatRoomNotificationAttachment
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.NotificationType
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.entity.LiveInfoBean
import com.jalnoza.doujin.entity.User
import kotlin.math.max

class LiveInfoViewModel : AppViewModel() {

    /**
     * Set to true, so debug() logs every NIM result code at error level through LogUtils.
     */
    private val isDebug = true

    val liveInfoLiveData = MutableLiveData<LiveInfoBean>()
    val roomInfoLiveData = MutableLiveData<ChatRoomInfo>()
    val msgLiveData = MutableLiveData<List<ChatRoomMessage>>()

    /**
     * Null until entry succeeds, and the observer drops every batch while it is null. Each
     * periodic fetch replaces it, and the observer changes its online count in place.
     */
    private var mChatRoomInfo: ChatRoomInfo? = null

    /**
     * Kept so that onCleared can unregister the same instance that setMsgListener registered.
     */
    private var mMsgObserver: Observer<MutableList<ChatRoomMessage>>? = null

    /**
     * Handle to the repeating room-info task; cancelling it in onCleared stops the fetches.
     */
    private var mRoomCancel: TaskUtil.TaskCancel? = null

    private fun debug(info: String) {
        if (isDebug) LogUtils.e("NimRoom: $info")
    }

    /**
     * Posts the response's data to liveInfoLiveData on success, with DATA_LOADING passed to http
     * for the request.
     */
    fun getRoomInfo(roomId: String) {
        http(mApiStores.getRoomInfo(roomId), DATA_LOADING, object : AppCallback<LiveInfoBean>() {
            override fun onHttpSuccess(result: AppResult<LiveInfoBean>) {
                liveInfoLiveData.value = result.data
            }
        })
    }

    /**
     * The indicator shown here is dismissed by the entry failure branch or by getHistoryMsg, not
     * by this method. chatroomAddr is only read in independent mode.
     */
    fun enterChatRoom(chatRoomId: String, chatroomAddr: MutableList<String>) {
        DATA_LOADING.show()
        val roomData = EnterChatRoomData(chatRoomId)
        // When the NIM client is UNLOGIN, entry uses independent mode with the app user's id and
        // token, and returns the supplied addresses for any room asked about. Otherwise the
        // existing login session is used.
        if (NIMClient.getStatus() == StatusCode.UNLOGIN) {
            roomData.setIndependentMode(
                object : ChatRoomIndependentCallback {
                    override fun getChatRoomLinkAddresses(roomId: String?, account: String?): MutableList<String> {
                        return chatroomAddr
                    }
                },
                User.getUser().id,
                User.getUser().token
            )
        }
        NIMClient.getService(ChatRoomService::class.java).enterChatRoomEx(roomData, 1)
            .setCallback(object : RequestCallbackWrapper<EnterChatRoomResultData>() {
                override fun onResult(code: Int, result: EnterChatRoomResultData?, exception: Throwable?) {
                    debug("EnterChatRoom: $code")
                    // Any code other than 200 only dismisses the loader. The follow-up steps sit
                    // here so they run after the room is joined, and a null result still lets them
                    // run with mChatRoomInfo unset.
                    if (code == 200) {
                        result?.let {
                            mChatRoomInfo = it.roomInfo
                            roomInfoLiveData.value = mChatRoomInfo
                        }
                        // Starts from the current time, so the pull fetches the newest stored
                        // messages.
                        getHistoryMsg(chatRoomId, System.currentTimeMillis())
                        updateRoomInfo(chatRoomId)
                        setMsgListener()
                    } else {
                        DATA_LOADING.dismiss()
                    }
                }
            })
    }

    /**
     * Pulls at most 100 messages older than startTime and reverses the returned list before
     * posting it. A non-200 code or a null list posts nothing, but the loader is dismissed in
     * every case.
     */
    private fun getHistoryMsg(chatRoomId: String, startTime: Long) {
        NIMClient.getService(ChatRoomService::class.java)
            .pullMessageHistoryEx(chatRoomId, startTime, 100, QueryDirectionEnum.QUERY_OLD)
            .setCallback(object : RequestCallbackWrapper<MutableList<ChatRoomMessage>>() {
                override fun onResult(code: Int, result: MutableList<ChatRoomMessage>?, exception: Throwable?) {
                    debug("MessageHistory: $code")
                    DATA_LOADING.dismiss()
                    if (code == 200 && result != null) {
                        msgLiveData.value = result.reversed()
                    }
                }
            })
    }

    /**
     * The two timing arguments given to TaskUtil.runOnUI work out to 601000 ms and 60000 ms. A
     * failed fetch keeps the previous room info.
     */
    private fun updateRoomInfo(chatRoomId: String) {
        mRoomCancel = TaskUtil.runOnUI({
            NIMClient.getService(ChatRoomService::class.java)
                .fetchRoomInfo(chatRoomId)
                .setCallback(object : RequestCallbackWrapper<ChatRoomInfo>() {
                    override fun onResult(code: Int, result: ChatRoomInfo?, exception: Throwable?) {
                        debug("FetchRoomInfo: $code")
                        if (code == 200 && result != null) {
                            mChatRoomInfo = result
                            roomInfoLiveData.value = mChatRoomInfo
                        }
                    }
                })
        }, 60000 * 10 + 1000, 60000)
    }

    /**
     * A batch is dropped if it is empty, if no room info exists, or if its first message's
     * sessionId differs from the current room; later messages in the batch are not checked.
     */
    private fun setMsgListener() {
        mMsgObserver = object : Observer<MutableList<ChatRoomMessage>> {
            override fun onEvent(messages: MutableList<ChatRoomMessage>?) {
                if (messages.isNullOrEmpty() || mChatRoomInfo == null) return
                if (messages[0].sessionId != mChatRoomInfo?.roomId) return
                // Posts only the new batch, not the history plus the batch, so observers must
                // merge it into their own list.
                msgLiveData.value = messages
                mChatRoomInfo?.let {
                    // Example: a count of 10 with a batch holding two member-in and one
                    // member-exit notification gives 11. The result is clamped at 0 below.
                    var online = it.onlineUserCount
                    messages.forEach {
                        if (it.msgType == MsgTypeEnum.notification) {
                            val attach = it.attachment as ChatRoomNotificationAttachment?
                            if (attach?.type == NotificationType.ChatRoomMemberIn) {
                                online++
                            } else if (attach?.type == NotificationType.ChatRoomMemberExit) {
                                online--
                            }
                        }
                    }
                    // Changes the shared ChatRoomInfo in place and reposts the same instance.
                    it.onlineUserCount = max(0, online)
                    roomInfoLiveData.value = it
                }
            }
        }
        NIMClient.getService(ChatRoomServiceObserver::class.java)
            .observeReceiveMessage(mMsgObserver, true)
    }

    /**
     * Only logs the result code. Nothing is posted to msgLiveData, so a sent message does not
     * reach observers through this method.
     */
    fun sendMsg(message: ChatRoomMessage) {
        NIMClient.getService(ChatRoomService::class.java).sendMessage(message, true)
            .setCallback(object : RequestCallbackWrapper<Void>() {
                override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                    debug("SendMessage: $code")
                }
            })
    }

    /**
     * Leaves the refresh task and the message observer running; only onCleared stops them.
     */
    fun exitChatRoom(chatRoomId: String) {
        NIMClient.getService(ChatRoomService::class.java).exitChatRoom(chatRoomId)
    }

    override fun onCleared() {
        super.onCleared()
        mRoomCancel?.cancel()
        if (mMsgObserver != null) {
            NIMClient.getService(ChatRoomServiceObserver::class.java)
                .observeReceiveMessage(mMsgObserver, false)
        }
    }
}
