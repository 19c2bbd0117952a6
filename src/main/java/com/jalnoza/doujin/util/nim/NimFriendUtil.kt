/*
 * Wraps the NIM FriendService for the friend list and the blacklist. getFriendList drops
 * blacklisted accounts, turns the remaining friends into IMUser entries with pinyin keys, and
 * returns them ordered by spelling. The blacklist calls report their outcome as a Boolean through
 * an optional NimCallback. Each method fetches the service from NIMClient on every call, so
 * nothing is cached here.
 */
package com.jalnoza.doujin.util.nim

import android.text.TextUtils
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.friend.FriendService
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.util.third.PinyinUtils
import java.util.Locale

object NimFriendUtil {
    
    fun getFriendService(): FriendService {
        return NIMClient.getService(FriendService::class.java)
    }
    
    fun getFriendList(): List<IMUser> {
        val list = java.util.ArrayList<IMUser>()
        // If the SDK returns a null friend list, the run block is skipped and an empty list is
        // returned.
        getFriendService().friends?.run {
            //先验证删除黑名单人
            this.iterator().apply {
                while (hasNext()) {
                    val friend = next()
                    //如果是黑名单人，从好友列表中移除
                    if (isInBlackList(friend.account)) {
                        // Removing through the iterator changes the friends collection during the
                        // walk, so the forEach below sees only accounts that are not blacklisted.
                        remove()
                    }
                }
            }

            forEach {
                IMUser.getIMUser(it.account).apply {
                    // The uppercased full pinyin of the display name becomes the sort key used on
                    // the final line.
                    spelling = PinyinUtils.ccs2Pinyin(name).uppercase(Locale.getDefault())
                    firstLetter = PinyinUtils.getPinyinFirstLetter(name).uppercase(Locale.getDefault())
                    // A first letter that is not a single Latin letter, such as a digit, is
                    // grouped under "#".
                    if (!firstLetter.matches("[a-zA-Z]".toRegex())) {
                        firstLetter = "#"
                    }
                    list.add(this)
                }
            }
        }
        return list.sortedBy { it.spelling }
    }
    
    fun getBlackList(): List<IMUser> {
        val list = java.util.ArrayList<IMUser>()
        getFriendService().blackList?.run {
            forEach {
                list.add(IMUser.getIMUser(it))
            }
        }
        return list
    }
    
    fun addToBlackList(account: String, callback: NimCallback<Boolean>?) {
        getFriendService().addToBlackList(account).setCallback(object : RequestCallbackWrapper<Void>() {
            override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                ConfigIM.debug("addToBlackList: $code $exception")
                // Only code 200 counts as success; any other code, with or without an exception,
                // reports false.
                if (code == 200) {
                    callback?.onResult(true)
                } else {
                    callback?.onResult(false)
                }
            }
        })
    }
    
    fun removeFromBlackList(account: String, callback: NimCallback<Boolean>?) {
        getFriendService().removeFromBlackList(account).setCallback(object : RequestCallbackWrapper<Void>() {
            override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                ConfigIM.debug("removeFromBlackList: $code $exception")
                if (code == 200) {
                    callback?.onResult(true)
                } else {
                    callback?.onResult(false)
                }
            }
        })
    }
    
    fun isInBlackList(account: String?): Boolean {
        // A null or empty account returns false without querying the SDK.
        if (TextUtils.isEmpty(account)) {
            return false
        }
        return getFriendService().isInBlackList(account)
    }
}
