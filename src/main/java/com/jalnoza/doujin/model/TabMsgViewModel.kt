/*
 * Feeds the message tab from the NIM IM SDK: getContacts loads recent sessions once, and
 * setMsgListener streams incoming messages into newMsgLiveData. Before recent contacts reach
 * contactsLiveData, P2P sessions with blacklisted peers are removed. The observer is kept so that
 * onCleared can unregister that same instance.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.RecentContact
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.util.nim.NimFriendUtil

class TabMsgViewModel : AppViewModel() {

    val contactsLiveData = MutableLiveData<List<RecentContact>>()
    val newMsgLiveData = MutableLiveData<List<IMMessage>>()

    /**
     * Null until setMsgListener runs; onCleared reads it to unregister the observer.
     */
    private var mMsgObserver: Observer<List<IMMessage>>? = null

    fun getContacts() {
        PAGE_LOADING.show()
        NIMClient.getService(MsgService::class.java).queryRecentContacts()
            .setCallback(object : RequestCallbackWrapper<List<RecentContact>>() {
                override fun onResult(code: Int, result: List<RecentContact>?, exception: Throwable?) {
                    // The loader is dismissed before the code is checked, so it also closes when
                    // the query fails.
                    PAGE_LOADING.dismiss()
                    ConfigIM.debug("queryRecentContacts: $code")
                    // 200 is the IM SDK's success code
                    if (code == 200 && result != null) {
                        // drop P2P sessions with blacklisted contacts
                        val iterator = (result as MutableList<RecentContact>).iterator()
                        while (iterator.hasNext()) {
                            val item = iterator.next()
                            // Group sessions and other non-P2P session types are kept even if
                            // their contact id matches a blacklisted account.
                            if (item.sessionType == SessionTypeEnum.P2P && NimFriendUtil.isInBlackList(item.contactId)) {
                                // Removing through the iterator edits the list in place during the
                                // loop; removing from the list directly inside the loop would
                                // throw ConcurrentModificationException.
                                iterator.remove()
                            }
                        }
                        contactsLiveData.value = result
                    }
                }
            })
    }

    fun setMsgListener() {
        mMsgObserver = Observer { messages: List<IMMessage>? ->
            if (messages.isNullOrEmpty()) return@Observer
            // Null or empty batches return early, so observers only ever receive non-empty lists.
            newMsgLiveData.value = messages
        }
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(mMsgObserver, true)
    }

    override fun onCleared() {
        super.onCleared()
        if (mMsgObserver != null) {
            NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(mMsgObserver, false)
        }
    }
}
