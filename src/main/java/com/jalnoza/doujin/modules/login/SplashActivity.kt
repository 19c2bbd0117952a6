/*
 * Entry screen that clears a stored dev flag, logging out when that flag was true. It then routes
 * a logged-in user to the tab screen and anyone else to the login fragment. Routing is immediate
 * when TabActivity is already alive and otherwise waits for a TaskUtil task. A logged-in launch
 * forwards any IM messages found in the intent extras.
 */
package com.jalnoza.doujin.modules.login

import android.os.Bundle
import com.blankj.utilcode.util.BarUtils
import com.lib.base.nav.Navigation
import com.lib.base.util.JsonUtil
import com.lib.base.util.TaskUtil
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.jalnoza.doujin.app.AppActivity
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.entity.User
import com.jalnoza.doujin.modules.tab.TabActivity
import com.jalnoza.doujin.util.AppCache
import com.jalnoza.doujin.util.UserUtil
import java.util.ArrayList

class SplashActivity : AppActivity<AppViewModel>() {
    override fun initViewModel(): AppViewModel? {
        return null
    }

    override fun initView(savedInstanceState: Bundle?) {

    }

    override fun initData() {
        supportActionBar?.hide()
        BarUtils.setStatusBarLightMode(this, false)

        val isDev = AppCache.loadDev()
        // The check `!= false` holds for both true and null. So null clears the flag without a
        // logout, true clears it and logs out, and false does neither.
        if (isDev != false) {
            // 清除dev标记
            AppCache.saveDev(false)
        }

        if (isDev != false && isDev != null) {
            UserUtil.logout(mActivity, false)
        }

        // With TabActivity alive the wait is skipped; otherwise jumpHome runs from a task given
        // 1000 and bound to this activity.
        if (TabActivity.isAlive()) {
            jumpHome()
        } else {
            TaskUtil.runOnUI(object : Runnable {
                override fun run() {
                    jumpHome()
                }
            }, 1000).bindLifecycle(this)
        }
    }

    private fun jumpHome() {
        if (User.isLogin()) {
            TabActivity.startFromSplash(this, getNimMsgList())
        } else {
            Navigation.jumpFragment(this, LoginFragment::class.java)
        }
        // The fade replaces the default animation, and finish keeps back from returning to the
        // splash screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    /**
     * 启动跳转时携带的云信消息数据
     */
    private fun getNimMsgList(): List<IMMessage>? {
        // This stays null when the intent has neither extra or when the session JSON is empty or
        // null.
        var imMsgList: List<IMMessage>? = null
        // The status-bar extra wins: when present, its serialized list is used as-is and the
        // session JSON is ignored.
        if (intent.hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT")) {
            // 状态栏通知
            imMsgList = intent.getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT") as ArrayList<IMMessage>
        } else if (intent.hasExtra("com.netease.nim.EXTRA.NOTIFY_SESSION_CONTENT")) {
            // 聊天会话通知
            val array = JsonUtil.parseJsonArray(intent.getStringExtra("com.netease.nim.EXTRA.NOTIFY_SESSION_CONTENT"))
            if (array != null && array.size() > 0) {
                imMsgList = ArrayList<IMMessage>()
                val size = array.size()
                for (index in 0 until size) {
                    val item = array.get(index).asJsonObject
                    // Each JSON item gives sessionId, sessionType and time, which become one empty
                    // message. For example, two items yield a two-element list.
                    imMsgList.add(MessageBuilder.createEmptyMessage(
                            JsonUtil.getString(item, "sessionId"),
                            SessionTypeEnum.typeOfValue(JsonUtil.getInt(item, "sessionType")),
                            JsonUtil.getLong(item, "time")
                    ));
                }
            }
        }
        return imMsgList
    }

}
