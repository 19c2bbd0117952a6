/*
 * Helpers around the NIM MsgService for sending messages, building a one-line preview text for any
 * message, marking messages the peer's blacklist rejected, and sizing image thumbnails. sendMsg
 * feeds the blacklist marking: on result code 7101 it flags the message through setBlackMsg,
 * forces its status to success and saves a local tip message. isBlackMsg later reads that flag
 * back from the local extension. getMsgContent chooses its text by message kind, resolving sender
 * names through IMUser and team notifications through the NIM attachment classes.
 * getThumbnailDisplaySize depends only on the app screen width and the image dimensions.
 */
package com.jalnoza.doujin.util.nim

import android.text.TextUtils
import android.text.format.DateUtils
import com.blankj.utilcode.util.ScreenUtils
import com.lib.base.util.DateUtil
import com.lib.base.util.TaskUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.NotificationType
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment
import com.netease.nimlib.sdk.team.model.UpdateTeamAttachment
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.entity.IMAnnouncement
import com.jalnoza.doujin.entity.IMTimeMsg
import java.util.Date

object NimMsgUtil {

    /**
     * Key in a message's local extension that marks it as rejected by the peer's blacklist;
     * setBlackMsg writes it and isBlackMsg reads it.
     */
    private const val EXTENSION_BLACK = "isBlackMsg"
    
    fun getMsgService(): MsgService {
        return NIMClient.getService(MsgService::class.java)
    }
    
    
    /**
     * 发送消息
     */
    fun sendMsg(message: IMMessage, resend: Boolean, callback: NimCallback<Boolean>?) {
        NIMClient.getService(MsgService::class.java).sendMessage(message, resend).setCallback(object : RequestCallbackWrapper<Void>() {
            override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                ConfigIM.debug("sendMessage: $code $exception")
                if (code == 7101) { //返回错误码 7101 时为此账号被拉入对方黑名单。
                    // The message is flagged, its status is overwritten to success and written
                    // back, and only then is the tip queued.
                    setBlackMsg(message)
                    message.status = MsgStatusEnum.success
                    NIMClient.getService(MsgService::class.java).updateIMMessageStatus(message)

                    //延迟200ms在本地插入提示消息
                    TaskUtil.run({
                        // The tip reuses the original message's session id and session type, so it
                        // lands in the same conversation.
                        val msg = MessageBuilder.createTipMessage(message.sessionId, message.sessionType)
                        msg.content = "消息已发出，但被对方拒收了。"
                        msg.status = MsgStatusEnum.success

                        //提示消息不计入消息未读
                        val config = CustomMessageConfig()
                        config.enableUnreadCount = false
                        msg.config = config

                        NIMClient.getService(MsgService::class.java).saveMessageToLocal(msg, true)
                    }, 200)
                }
                // The callback receives true only when the code is 7101; every other code, 200
                // included, yields false.
                if (code == 7101) { //返回错误码 7101 时为此账号被拉入对方黑名单。
                    callback?.onResult(true)
                } else {
                    callback?.onResult(false)
                }
            }
        })
    }

    /**
     * 获取消息内容
     */
    fun getMsgContent(bean: IMMessage, appendPre: Boolean = false): String {
        val fromId = bean.fromAccount
        // The sender name is the IMUser name in one-to-one chats, the in-team name in team
        // sessions, and the SDK nickname otherwise.
        val fromName = when (bean.sessionType) {
            SessionTypeEnum.P2P -> IMUser.getIMUser(fromId).name
            SessionTypeEnum.Team -> IMUser.getIMUser(fromId, bean.sessionId).nameInTeam
            else -> bean.fromNick
        }

        var content = bean.content

        //是否添加区分某人的前缀，比如张三：好滴
        val prefix = if (appendPre && bean.sessionType == SessionTypeEnum.Team && bean.direct == MsgDirectionEnum.In) {
            "$fromName: "
        } else {
            ""
        }
        // IMTimeMsg entries render as a timestamp. A time from today shows only HH:mm. A time
        // whose date one day later, from DateUtil.getDateAfterDay, falls today gets the yesterday
        // form. Anything else shows month and day plus the time.
        if (bean is IMTimeMsg) {
            val time = bean.imTime
            val timeType = if (DateUtils.isToday(time)) {
                "HH:mm"
            } else {
                val afterDate = DateUtil.getDateAfterDay(Date(time), 1)
                if (DateUtils.isToday(afterDate.time)) {
                    "昨天 HH:mm"
                } else {
                    "MM月dd日 HH:mm"
                }
            }
            content = DateUtil.formatDate(Date(time), timeType)
        } else if (bean.msgType == MsgTypeEnum.notification) {
            // The attachment is cast to NotificationAttachment to read its type. The invite and
            // kick branches recast it to MemberChangeAttachment, and the update branch recasts it
            // to UpdateTeamAttachment.
            val attachment = bean.attachment as NotificationAttachment
            //群通知
            if (attachment.type == NotificationType.InviteMember) {
                val att = bean.attachment as MemberChangeAttachment
                //发起者自己不列出
                content = "$fromName 邀请 " + att.targets.filter { bean.fromAccount != it }.map {
                    IMUser.getIMUser(it, bean.sessionId).nameInTeam
                }.run {
                    NimTeamUtil.appendNames(this, -1)
                } + " 加入群聊"
            } else if (attachment.type == NotificationType.KickMember) {
                val att = bean.attachment as MemberChangeAttachment
                //发起者自己不列出
                content = "$fromName 将 " + att.targets.filter { bean.fromAccount != it }.map {
                    IMUser.getIMUser(it, bean.sessionId).nameInTeam
                }.run {
                    NimTeamUtil.appendNames(this, -1)
                } + " 移出群聊"
            } else if (attachment.type == NotificationType.LeaveTeam) {
                content = "$fromName 离开群聊"
            } else if (attachment.type == NotificationType.UpdateTeam) {
                val att = bean.attachment as UpdateTeamAttachment
                // Only the first matching field is described, in this order: name, announcement,
                // icon, any permission field, else a generic update text. For example, a change to
                // both name and icon yields only the name line.
                content = att.updatedFields.run {
                    if (containsKey(TeamFieldEnum.Name)) {
                        "$fromName 将群名称修改为 " + get(TeamFieldEnum.Name)
                    } else if (containsKey(TeamFieldEnum.Announcement)) {
                        val json = get(TeamFieldEnum.Announcement)?.toString()
                        // The parsed announcement gives title plus content when it has a title,
                        // the content alone when only content is set, and a not-set placeholder
                        // when both are empty.
                        IMAnnouncement.fromJsonStr(json).run {
                            val str = if (!TextUtils.isEmpty(title)) {
                                "$title，${this.content}"
                            } else if (!TextUtils.isEmpty(this.content)) {
                                this.content//如果未指定标题，只有内容
                            } else {
                                "未设置"
                            }
                            "群公告：$str"
                        }
                    } else if (containsKey(TeamFieldEnum.ICON)) {
                        "群头像已更新"
                    } else if (containsKey(TeamFieldEnum.VerifyType) || containsKey(TeamFieldEnum.InviteMode) || containsKey(TeamFieldEnum.BeInviteMode) ||
                            containsKey(TeamFieldEnum.TeamUpdateMode) || containsKey(TeamFieldEnum.TeamExtensionUpdateMode)
                    ) {
                        "群权限已更新"
                    } else {
                        "群资料已更新"
                    }
                }
            } else {
                content = "未知通知"
            }
        } else if (bean.msgType == MsgTypeEnum.tip) {
            // Tip text comes first from the message content, then from a "content" key in the
            // remote extension, and otherwise a fallback.
            if (!TextUtils.isEmpty(bean.content)) {
                content = bean.content
            } else {
                val map = bean.remoteExtension
                content = if (map?.containsKey("content") == true) {
                    "${map["content"]}"
                } else {
                    "未知提醒"
                }
            }
        } else if (bean.msgType == MsgTypeEnum.text) {
            content = "$prefix${bean.content}"
        } else if (bean.msgType == MsgTypeEnum.image) {
            content = "${prefix}[图片]"
        } else if (bean.msgType == MsgTypeEnum.audio) {
            content = "${prefix}[语音]"
        } else if (bean.msgType == MsgTypeEnum.video) {
            content = "${prefix}[视频]"
        } else if (bean.msgType == MsgTypeEnum.avchat || bean.msgType == MsgTypeEnum.nrtc_netcall) {
            content = "${prefix}[通话记录]"
        } else if (bean.msgType == MsgTypeEnum.file) {
            content = "${prefix}[文件]"
        }

        // Message kinds not handled above keep the raw content, and a null content becomes an
        // empty string.
        return content ?: ""
    }

    /**
     * 设置被拉入黑名单的消息
     */
    fun setBlackMsg(msg: IMMessage?) {
        if (msg == null) {
            return
        }
        // An existing local extension map is reused so its other keys survive, and the updated
        // message is then persisted with updateIMMessage.
        val extension = msg.localExtension ?: mutableMapOf()
        extension[EXTENSION_BLACK] = true
        msg.localExtension = extension

        getMsgService().updateIMMessage(msg)
    }

    /**
     * 是被否拉入黑名单的消息
     */
    fun isBlackMsg(msg: IMMessage?): Boolean {
        if (msg == null) {
            return false
        }
        return if (msg.localExtension != null) {
            val extension = msg.localExtension[EXTENSION_BLACK]
            // Only a stored Boolean true counts; a missing key or a value of any other type yields
            // false.
            extension is Boolean && extension
        } else {
            false
        }
    }

    /**
     * 获取用来展示的缩略图片大小
     */
    fun getThumbnailDisplaySize(width: Int, height: Int): IntArray {
        // Both bounds scale with the app screen width. On a 1000-wide screen, the long side is
        // capped at 437.5 and a short side is raised to at least 237.5.
        var defaultWidth = (ScreenUtils.getAppScreenWidth() * 0.4375).toFloat()
        var defaultHeight = (ScreenUtils.getAppScreenWidth() * 0.2375).toFloat()
        var imageWidth = width.toFloat()
        var imageHeight = height.toFloat()
        if (imageWidth <= 0 || imageHeight <= 0) {
            //使用默认大小
            return intArrayOf(defaultHeight.toInt(), defaultHeight.toInt())
        }
        // Landscape images are swapped to portrait so one set of rules applies, then swapped back
        // on return. For example, on a 1000-wide screen 100x50 becomes width 50, height 100. Since
        // 50 < 237.5, the height scales by 4.75 to 475 and the width becomes 237.5. Then 475
        // exceeds 437.5, so the height is clamped, and the result is [437, 237].
        val inverse = imageHeight < imageWidth
        if (inverse) {//如果为水平放置的图片，交换一下长宽
            val temp = imageHeight
            imageHeight = imageWidth
            imageWidth = temp
        }

        //如果图片宽度小于预定宽度
        if (imageWidth < defaultHeight) {
            imageHeight *= defaultHeight / imageWidth
            imageWidth = defaultHeight
            if (imageHeight > defaultWidth) {
                imageHeight = defaultWidth
            }
        } else {//图片宽度大于预定宽度
            // For example, 300x1000 on a 1000-wide screen scales the width by 0.4375 to 131.25
            // with height 437.5, then raises the width to 237.5, giving [237, 437]. The aspect
            // ratio is not kept once a clamp applies.
            if (imageHeight > defaultWidth) {//高度大于预定高度
                imageWidth *= (defaultWidth / imageHeight)
                imageHeight = defaultWidth
                if (imageWidth < defaultHeight) {//高度大于预定高度，且宽度小于预定宽度
                    imageWidth = defaultHeight
                }
            }
            //高度不大于预定高度时保持原大小
        }
        return if (inverse) {//如果是原水平放置状态
            intArrayOf(imageHeight.toInt(), imageWidth.toInt())
        } else {
            intArrayOf(imageWidth.toInt(), imageHeight.toInt())
        }
    }

}
