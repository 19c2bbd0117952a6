/*
 * Sets up status-bar notifications for the IM SDK's SDKOptions. config builds a
 * StatusBarNotificationConfig and passes it to update, which creates the Android notification
 * channel from it. config then stores the config and a UserInfoProvider in the options. The
 * provider picks notifier titles and avatars from IMUser and IMTeam, and falls back to the
 * launcher icon. update reads ledARGB, notificationSound and showBadge from the config, so those
 * fields must be set before it runs.
 */
package com.jalnoza.doujin.util.nim

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.text.TextUtils

import com.bumptech.glide.Glide
import com.netease.nimlib.sdk.NotificationFoldStyle
import com.netease.nimlib.sdk.SDKOptions
import com.netease.nimlib.sdk.StatusBarNotificationConfig
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.uinfo.UserInfoProvider
import com.netease.nimlib.sdk.uinfo.model.UserInfo
import com.jalnoza.doujin.R

/**
 * 通知设置
 */
object NimNotificationUtil {

    fun config(context: Context, options: SDKOptions) {
        val config = StatusBarNotificationConfig()
        config.ledARGB = Color.BLUE
        config.notificationFoldStyle = NotificationFoldStyle.CONTACT
        config.customTitleWhenTeamNameEmpty = "群聊消息"
        // update runs after ledARGB is set because the channel copies the light colour; a field
        // set on config after this call would not reach the channel.
        update(context, config)
        options.statusBarNotificationConfig = config
        options.userInfoProvider = getAvatarProvider(context)
    }

    // 为通知栏提供显示名称和头像
    private fun getAvatarProvider(context: Context): UserInfoProvider {
        return object : UserInfoProvider {
            override fun getUserInfo(account: String?): UserInfo? {
                // Always null, so only the two notifier methods below supply names and avatars.
                return null
            }

            // 单聊使用聊天对象的昵称，群聊使用发送者的群昵称
            override fun getDisplayNameForMessageNotifier(account: String?, sessionId: String?,
                                                          sessionType: SessionTypeEnum?): String? {
                if (sessionId == null) return null
                if (sessionType == SessionTypeEnum.P2P) {
                    return IMUser.getIMUser(sessionId).name
                } else if (sessionType == SessionTypeEnum.Team) {
                    // A team title needs the sender's account; without one the method returns
                    // null, as it does for any session type other than P2P and Team.
                    account ?: return null
                    return IMUser.getIMUser(account, sessionId).nameInTeam
                }

                return null
            }

            override fun getAvatarForMessageNotifier(sessionType: SessionTypeEnum?, sessionId: String?): Bitmap? {
                if (sessionId == null) {
                    return BitmapFactory.decodeResource(context.resources, R.mipmap.gold_ic_launcher)
                }
                val avatar = when (sessionType) {
                    SessionTypeEnum.P2P -> {
                        IMUser.getIMUser(sessionId).avatar
                    }
                    SessionTypeEnum.Team -> IMTeam.getIMTeam(sessionId).icon
                    else -> null
                }

                // get() blocks the calling thread until Glide decodes a 100x100 bitmap. A null
                // avatar (unknown session type) or a failed load throws here and is caught, which
                // leaves bitmap null.
                var bitmap: Bitmap? = try {
                    Glide.with(context).asBitmap().load(avatar).submit(100, 100).get()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                // Falls back to the same launcher icon used when sessionId is null.
                if (bitmap == null) bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.gold_ic_launcher)
                return bitmap
            }
        }
    }

    private fun update(context: Context, config: StatusBarNotificationConfig?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        config ?: return
        // Notification channels exist only from API 26 (O); a missing notification service also
        // ends the method quietly.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
        // The system fixes a channel's sound, vibration and importance once it is created, so
        // these settings apply only when the channel is first made.
        val existingChannel = notificationManager.getNotificationChannel("nim_message_channel_001")
        if (existingChannel != null) {
            // 如果频道已经存在，禁止再次修改
            return
        }

        val channel = NotificationChannel("nim_message_channel_001", "消息通知", NotificationManager.IMPORTANCE_HIGH)
        channel.description = "消息通知"
        channel.enableVibration(true)
        if (!TextUtils.isEmpty(config.notificationSound)) {
            val builder = AudioAttributes.Builder()
            builder.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
            channel.setSound(Uri.parse(config.notificationSound), builder.build())
        }
        // config sets ledARGB to Color.BLUE, so lights are enabled in blue; any value other than
        // -1 becomes the light colour.
        if (config.ledARGB != -1) {
            channel.enableLights(true)
            channel.lightColor = config.ledARGB
        }
        channel.setShowBadge(config.showBadge)
        notificationManager.createNotificationChannel(channel)
    }
}
