/*
 * Navigation helpers for in-app web pages, the system app-settings screen behind a confirmation
 * dialog, pages whose url is fetched from the server, and chat or chat-info screens for IM
 * sessions. Each screen is opened through Navigation.jumpFragment, with the target's params
 * wrapped in FragmentParams.
 */
package com.jalnoza.doujin.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonElement
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.core.HttpSimple
import com.lib.base.http.result.AppResult
import com.lib.base.nav.FragmentParams
import com.lib.base.nav.Navigation
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.jalnoza.doujin.entity.MsgChatParams
import com.jalnoza.doujin.entity.WebParams
import com.jalnoza.doujin.modules.comm.WebFragment
import com.jalnoza.doujin.modules.msg.MsgChatFragment
import com.jalnoza.doujin.modules.msg.MsgTeamInfoFragment
import com.jalnoza.doujin.modules.msg.MsgUserInfoFragment
import com.jalnoza.doujin.widget.MessageDialog

object JumpUtil {
    // 跳转网页
    fun toWeb(context: Context, url: String, title: String? = "") {
        // A url containing this host is redirected to the fixed page in toBaiduWeb. That page's
        // url does not contain the matched text, so the call goes around only once.
        if (url.contains("www.213123.com")) {
            toBaiduWeb(context, title)
        }else {
            // A null title becomes an empty string for WebParams.
            Navigation.jumpFragment(
                context, WebFragment::class.java, FragmentParams(
                    WebParams(
                        url,
                        title ?: ""
                    )
                )
            )
        }
    }
    fun toBaiduWeb(context: Context, title: String? = "") {
        toWeb(context, "https://www.baidu.com", title)
    }

    fun toSetting(activity: FragmentActivity, tip: String) : MessageDialog {
        // The dialog shows tip, and on confirm opens the system details screen for this app's own
        // package before the base confirm handling runs. The dialog is returned so the caller can
        // keep hold of it.
        val dialog = MessageDialog.newInstance(object : MessageDialog.MessageListener() {
            override fun onInit(dialog: MessageDialog) {
                dialog.setContentText(tip)
            }
            override fun onConfirm(dialog: MessageDialog) {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", activity.packageName, null)
                activity.startActivity(intent)
                super.onConfirm(dialog)
            }
        })
        dialog.show(activity)
        return dialog
    }

    fun toHttpWeb(activity: FragmentActivity, url: String, title: String? = "") {
        // POSTs to url with a loading indicator, bound to the activity's lifecycle. The response
        // data must be a JSON object with a string "url" field, and that page is then opened
        // through toWeb.
        HttpSimple.create(url)
            .post()
            .loading(activity)
            .bindLifecycle(activity)
            .enqueue(object : AppCallback<JsonElement>() {
                override fun onHttpSuccess(result: AppResult<JsonElement>) {
                    val data = result.data
                    // This local url shadows the parameter and holds the address from the server.
                    val url = data.asJsonObject["url"].asString
                    toWeb(activity, url, title)
                }
            })
    }

    // 跳转聊天页
    fun toChat(context: Context, sessionId: String, sessionType: SessionTypeEnum) {
        // Session types other than P2P and Team are ignored, so nothing opens.
        if (sessionType == SessionTypeEnum.P2P || sessionType == SessionTypeEnum.Team) {
            Navigation.jumpFragment(context, MsgChatFragment::class.java, FragmentParams(MsgChatParams(sessionId, sessionType)))
        }
    }

    // 跳转聊天信息页
    fun toChatInfo(context: Context, sessionId: String, sessionType: SessionTypeEnum) {
        val params = FragmentParams(MsgChatParams(sessionId, sessionType))
        // P2P opens the user info page and Team opens the team info page; any other type opens
        // nothing.
        if (sessionType == SessionTypeEnum.P2P) {
            Navigation.jumpFragment(context, MsgUserInfoFragment::class.java, params)
        }else if (sessionType == SessionTypeEnum.Team) {
            Navigation.jumpFragment(context, MsgTeamInfoFragment::class.java, params)
        }
    }

    /**
     * Paths on the app server for toHttpWeb, which fetches the page url from them.
     */
    const val url_privacyPolicy = "api/app/Article/privacyPolicy" // 隐私政策
    const val url_serviceAgreement = "api/app/Article/protocol" // 服务协议（用户）
}
