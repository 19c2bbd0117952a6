/*
 * Sets up the IM SDK and its audio/video call module, and relays IM events to registered
 * listeners. init passes the current user's LoginInfo, or null when logged out, to NIMClient.init
 * and registers observers only in the main process. login signs in explicitly and fires
 * notifyLoginCompleted on code 200. When the SDK reports it will not auto-login, the user is
 * refetched and login retried after 3 seconds. initG2 waits for the first LOGINED status, then
 * sets up the call module with the user's id and token and a server-backed token service.
 * Listeners sit in one shared list that every notify method walks.
 */
package com.jalnoza.doujin.app

import android.app.Activity
import android.app.Application
import android.text.TextUtils
import com.blankj.utilcode.util.LogUtils
import com.google.gson.JsonObject
import com.lib.base.http.Http
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.callback.JsonCallback
import com.lib.base.http.core.HttpClient
import com.lib.base.http.result.AppResult
import com.lib.base.http.result.HttpFailure
import com.lib.base.http.result.HttpStatus
import com.lib.base.util.JsonUtil
import com.lib.base.util.TaskUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.SDKOptions
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.auth.AuthService
import com.netease.nimlib.sdk.auth.AuthServiceObserver
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus
import com.netease.nimlib.sdk.lifecycle.SdkLifecycleObserver
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.util.NIMUtil
import com.netease.yunxin.nertc.model.ProfileManager
import com.netease.yunxin.nertc.nertcvideocall.model.NERTCVideoCall
import com.netease.yunxin.nertc.nertcvideocall.model.TokenService
import com.netease.yunxin.nertc.nertcvideocall.model.UIService
import com.netease.yunxin.nertc.nertcvideocall.model.VideoCallOptions
import com.netease.yunxin.nertc.ui.NERTCVideoCallActivity
import com.netease.yunxin.nertc.ui.team.TeamG2Activity
import com.jalnoza.doujin.R
import com.jalnoza.doujin.entity.User
import com.jalnoza.doujin.util.nim.IMTeam
import com.jalnoza.doujin.util.nim.IMUser
import com.jalnoza.doujin.util.nim.NimNotificationUtil
import com.jalnoza.doujin.util.nim.NimParamsInterceptor

object ConfigIM {

    /**
     * App key passed both to SDKOptions in init and to the call module's setupAppKey.
     */
    const val IM_KEY = "YOUR_NIM_APP_KEY"
    const val IM_SECRET = "YOUR_NIM_APP_SECRET"

    /**
     * When true, every debug message goes to LogUtils.e with a NimIM prefix.
     */
    private const val isDebug = true

    /**
     * Registered IMListeners; addListener skips duplicates, so each notify call reaches a given
     * listener once.
     */
    private val listeners = mutableListOf<IMListener>()

    fun debug(info: String) {
        if (isDebug) {
            LogUtils.e("NimIM: $info")
        }
    }

    fun init(context: Application) {
        val sdkOptions = SDKOptions()
        sdkOptions.apply {
            appKey = IM_KEY
            checkManifestConfig = false
        }
        // Notification settings are applied to sdkOptions before NIMClient.init reads them, so
        // this call has to come first.
        NimNotificationUtil.config(context, sdkOptions)
        // getLoginInfo yields null for a logged-out user, so init then receives no login info.
        NIMClient.init(context, getLoginInfo(), sdkOptions)
        // Observers are registered only in the main process; other processes initialize the SDK
        // without them.
        if (NIMUtil.isMainProcess(context)) {
            initListener(context)
        }
    }

    /**
     * Does nothing when no user is logged in; only code 200 fires notifyLoginCompleted, and any
     * other code is just logged.
     */
    fun login() {
        if (!User.isLogin()) return
        NIMClient.getService(AuthService::class.java)
            .login(getLoginInfo())
            .setCallback(object : RequestCallbackWrapper<LoginInfo>() {
                override fun onResult(code: Int, result: LoginInfo?, exception: Throwable?) {
                    debug("Login: $code")
                    if (code == 200) {
                        notifyLoginCompleted()
                    }
                }
            })
    }

    fun logout() {
        NIMClient.getService(AuthService::class.java)
            .logout()
    }

    /**
     * Uses user.id as the account and user.token as the token.
     */
    private fun getLoginInfo(): LoginInfo? {
        if (User.isLogin()) {
            val user = User.getUser()
            return LoginInfo(user.id, user.token)
        }
        return null
    }

    /**
     * Each observe call passes true to register; the same method called with false, as in initG2,
     * unregisters.
     */
    private fun initListener(context: Application) {
        // 监听主进程初始化完成
        NIMClient.getService(SdkLifecycleObserver::class.java)
            .observeMainProcessInitCompleteResult(
                Observer {
                    debug("MainProcessInitCompleteResult: $it")
                },
                true
            )

        // 监听登录失败事件
        NIMClient.getService(AuthServiceObserver::class.java).observeOnlineStatus(
            Observer {
                debug("OnlineStatus: ${it.value}")
                // The SDK has stopped retrying by itself, so the user is fetched again and login
                // is retried 3 seconds later with the token it brings.
                if (it.wontAutoLogin() && User.isLogin()) {
                    // 失败后 重新获取用户信息IM用
                    Http.call(Http.api(GoldApiStores::class.java).getCustomerInfo())
                        .enqueue(object : AppCallback<User>() {
                            // The refreshed user is stored first, so the delayed login() builds
                            // its LoginInfo from the new token.
                            override fun onHttpSuccess(result: AppResult<User>) {
                                result.data?.let { User.updateUser(it) }
                                TaskUtil.run({ login() }, 3000)
                            }

                            // Only network errors schedule a retry; any other failure schedules
                            // nothing.
                            override fun onHttpFailure(result: AppResult<User>) {
                                if (result.status == HttpStatus.ERROR_NET) {
                                    TaskUtil.run({ login() }, 3000)
                                }
                            }
                        })
                }
            },
            true
        )
        NIMClient.getService(AuthServiceObserver::class.java).observeLoginSyncDataStatus(
            Observer {
                if (it == LoginSyncStatus.BEGIN_SYNC) {
                    debug("LoginSyncStatus: sync data begin")
                } else if (it == LoginSyncStatus.SYNC_COMPLETED) {
                    debug("LoginSyncStatus: sync data completed")
                }
            },
            true
        )
        NIMClient.getService(AuthServiceObserver::class.java).observeOtherClients(
            Observer {
                // Guards against a null or empty client list before reading index 0; only the
                // first client's type is logged.
                if (it.isNullOrEmpty()) return@Observer
                debug("OtherClients: ${it[0].clientType}")
            },
            true
        )

        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(
            Observer {
                // Incoming messages are only logged here, one line per message.
                it.forEach { message ->
                    debug("ReceiveMessage: ${message.content}")
                }
            },
            true
        )
    }

    /**
     * The observer unregisters itself on the first LOGINED status, so configG2 runs once per
     * initG2 call even if the user logs in again later.
     */
    fun initG2(context: Application) {
        // 登录成功后，初始化音视频通话模块
        NIMClient.getService(AuthServiceObserver::class.java)
            .observeOnlineStatus(
                object : Observer<StatusCode> {
                    override fun onEvent(t: StatusCode?) {
                        if (t == StatusCode.LOGINED) {
                            NIMClient.getService(AuthServiceObserver::class.java)
                                .observeOnlineStatus(this, false)
                            // 配置 G2
                            configG2(context)
                        }
                    }
                },
                true
            )
    }

    private fun configG2(context: Application) {
        // The user is read when LOGINED arrives, so the call module gets the id and token current
        // at that moment.
        val user = User.getUser()
        // 配置G2
        val userId = user.id
        val userToken = user.token
        // One-to-one audio and video calls both open NERTCVideoCallActivity, group calls open
        // TeamG2Activity, and the launcher icon serves as both notification icons.
        val avChatOptions = VideoCallOptions(null,
            object : UIService {
                override fun getOneToOneAudioChat(): Class<out Activity> {
                    return NERTCVideoCallActivity::class.java
                }

                override fun getOneToOneVideoChat(): Class<out Activity> {
                    return NERTCVideoCallActivity::class.java
                }

                override fun getGroupVideoChat(): Class<out Activity> {
                    return TeamG2Activity::class.java
                }

                override fun getNotificationIcon(): Int {
                    return R.mipmap.gold_ic_launcher
                }

                override fun getNotificationSmallIcon(): Int {
                    return R.mipmap.gold_ic_launcher
                }
            },
            ProfileManager.getInstance())
        // App key and options are set on the shared call instance before its login call.
        NERTCVideoCall.sharedInstance().setupAppKey(context, IM_KEY, avChatOptions)
        NERTCVideoCall.sharedInstance()
            .login(userId, userToken, object : RequestCallbackWrapper<LoginInfo>() {
                override fun onResult(code: Int, result: LoginInfo?, exception: Throwable?) {

                }
            })
        // Call tokens for a uid are fetched from the server through a client built with
        // NimParamsInterceptor.
        NERTCVideoCall.sharedInstance().setTokenService(object : TokenService {
            override fun getToken(uid: Long, callback: RequestCallback<String>?) {
                Http.api(GoldApiStores::class.java, HttpClient.builder().paramsInterceptor(NimParamsInterceptor()))
                    .getNERTCToken(uid)
                    .enqueue(object : JsonCallback<JsonObject>() {
                        override fun onHttpSuccess(result: JsonObject) {
                            val code = JsonUtil.getInt(result, "code")
                            val token = JsonUtil.getString(result, "token")
                            // Success needs both code 200 and a non-empty token; for example, code
                            // 200 with an empty token still reports onFailed(-1).
                            if (code == 200 && !TextUtils.isEmpty(token)) {
                                callback?.onSuccess(token)
                            } else {
                                callback?.onFailed(-1)
                            }
                        }

                        // Transport failures report the same -1 as a rejected response, so the
                        // caller cannot tell the two apart.
                        override fun onHttpFailure(failure: HttpFailure) {
                            callback?.onFailed(-1)
                        }
                    })
            }
        })
    }

    /**
     * Listeners are called in registration order.
     */
    fun notifyLoginCompleted() {
        listeners.forEach { it.onLoginCompleted() }
    }

    fun notifyUserUpdate(user: IMUser) {
        listeners.forEach { it.onUserUpdate(user) }
    }

    fun notifyTeamUpdate(team: IMTeam) {
        listeners.forEach { it.onTeamUpdate(team) }
    }

    fun notifyCloseChat() {
        listeners.forEach { it.onCloseChat() }
    }

    /**
     * Membership uses equals, so a listener equal to one already registered is not added.
     */
    fun addListener(listener: IMListener) {
        if (listener !in listeners) {
            listeners.add(listener)
        }
    }

    /**
     * Removing a listener that is not registered changes nothing.
     */
    fun removeListener(listener: IMListener) {
        if (listener in listeners)
            listeners.remove(listener)
    }

    /**
     * Every method has an empty default body, so implementers override only the events they
     * handle.
     */
    interface IMListener {
        open fun onLoginCompleted() {}
        open fun onUserUpdate(user: IMUser) {}
        open fun onTeamUpdate(team: IMTeam) {}
        open fun onCloseChat() {}
    }
}
