/*
 * Renders live-room chat messages, each as one styled line built with SpanUtil. The owner appends
 * ChatRoomMessage items to dataSource. Notification messages pass through getNotificationText,
 * getTargetNicks and the buildText overloads to become a readable sentence. Ordinary messages show
 * a sender name followed by the content. The buildText overloads all end in the three-argument
 * one, which joins its non-empty parts with no separator.
 */
package com.jalnoza.doujin.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lib.base.util.SpanUtil
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage
import com.netease.nimlib.sdk.chatroom.model.ChatRoomNotificationAttachment
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.NotificationType
import com.jalnoza.doujin.R
import com.jalnoza.doujin.entity.User
import com.jalnoza.doujin.util.nim.IMUser
import kotlinx.android.synthetic.main.adapter_live_chat.view.*

class LiveChatAdapter(private val mContext: Context) : RecyclerView.Adapter<CommonViewHolder>(){

    // Backing list read by position in onBindViewHolder; callers must notify the adapter after
    // changing it.
    val dataSource: MutableList<ChatRoomMessage> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.adapter_live_chat, parent, false)
        return CommonViewHolder(v)
    }

    override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
        val bean = dataSource[position]

        holder.itemView?.let(){
            // Notification messages are system events and are read through their attachment, cast
            // to ChatRoomNotificationAttachment.
            if (bean.msgType == MsgTypeEnum.notification) {
                // The system-message label goes with the live_system_msg drawable on the word
                // "image", followed by the event sentence; textColor follows each segment, so the
                // label gets color_8093c2 and the sentence color_ff2a4d.
                it.tvMsg.text = SpanUtil.with("image " + "系统消息:  ")
                        .imageAlign(SpanUtil.ALIGN_CENTER)
                        .textImage(mContext, R.drawable.live_system_msg, "image")
                        .textColor(ContextCompat.getColor(mContext, R.color.color_8093c2))
                        .append(getNotificationText(bean.attachment as ChatRoomNotificationAttachment?))
                        .textColor(ContextCompat.getColor(mContext, R.color.color_ff2a4d))
                        .build()
            }else{
                // Sender name fallback: the cached IMUser name, then the message's fromNick, then
                // the extension's senderNick; a later source is used only when the earlier ones
                // are empty.
                var sendName: String? = null
                val name = IMUser.getIMUser(bean.fromAccount).name
                if (!TextUtils.isEmpty(name)) {
                    sendName = name
                } else if (!TextUtils.isEmpty(bean.fromNick)) {
                    sendName = bean.fromNick
                } else if (null != bean.chatRoomMessageExtension) {
                    sendName = bean.chatRoomMessageExtension.senderNick
                }
                it.tvMsg.text = SpanUtil.with(sendName + ":  ")
                        .textColor(ContextCompat.getColor(mContext, R.color.color_8093c2))
                        .append(bean.content ?: bean.attachStr ?: "")
                        .textColor(ContextCompat.getColor(mContext, R.color.color_3b3b3b))
                        .build()
            }

            // The top spacer appears only on the first row; other rows hide it explicitly because
            // a recycled view keeps its last visibility.
            if(position == 0){
                it.vEmptyTop.visibility = View.VISIBLE
            }else{
                it.vEmptyTop.visibility = View.GONE
            }
        }

    }

    override fun getItemCount(): Int {
        return dataSource.size
    }


    // Maps the notification type to a sentence; a null attachment gives an empty string, and
    // unlisted types fall back to the attachment's toString. Example: ChatRoomMemberExit with
    // targets "A,你" yields "A,你离开了直播间".
    private fun getNotificationText(attachment: ChatRoomNotificationAttachment?): String {
        if (attachment == null) {
            return ""
        }

        var text: String
        var targets = getTargetNicks(attachment)
        // Only ChatRoomMemberIn uses a prefix; room-wide events such as ChatRoomClose pass just a
        // fixed sentence and ignore targets.
        when (attachment.type) {// 具体参考@NotificationType
            NotificationType.ChatRoomMemberIn -> text = buildText("欢迎", targets, "进入直播间"); // 进入群的固定提示语

            NotificationType.ChatRoomMemberExit -> text = buildText(targets, "离开了直播间")

            NotificationType.ChatRoomMemberBlackAdd -> text = buildText(targets, "被管理员拉入黑名单")

            NotificationType.ChatRoomMemberBlackRemove -> text = buildText(targets, "被管理员解除拉黑")

            NotificationType.ChatRoomMemberMuteAdd -> text = buildText(targets, "被管理员禁言")

            NotificationType.ChatRoomMemberMuteRemove -> text = buildText(targets, "被管理员解除禁言")

            NotificationType.ChatRoomManagerAdd -> text = buildText(targets, "被任命管理员身份")

            NotificationType.ChatRoomManagerRemove -> text = buildText(targets, "被解除管理员身份")

            NotificationType.ChatRoomCommonAdd -> text = buildText(targets, "被设为普通成员")

            NotificationType.ChatRoomCommonRemove -> text = buildText(targets, "被取消普通成员")

            NotificationType.ChatRoomClose -> text = buildText("直播间被关闭")

            NotificationType.ChatRoomInfoUpdated -> text = buildText("直播间信息已更新")

            NotificationType.ChatRoomMemberKicked -> text = buildText(targets, "被踢出直播间")

            NotificationType.ChatRoomMemberTempMuteAdd -> text = buildText(targets, "被临时禁言")

            NotificationType.ChatRoomMemberTempMuteRemove -> text = buildText(targets, "被解除临时禁言")

            NotificationType.ChatRoomMyRoomRoleUpdated -> text = buildText(targets, "更新了自己的角色信息")

            NotificationType.ChatRoomQueueChange -> text = buildText(targets, "麦序队列中有变更")

            NotificationType.ChatRoomRoomMuted -> text = buildText("全体禁言，管理员可发言")

            NotificationType.ChatRoomRoomDeMuted -> text = buildText("解除全体禁言")

            NotificationType.ChatRoomQueueBatchChange -> text = buildText("批量变更")

            else -> text = attachment.toString();
        }

        return text
    }

    // Joins target nicknames with commas and puts "你" (you) in place of the current user's
    // nickname. Example: targets [u1, u2], nicks [A, B], current id u2 gives "A,你". Returns empty
    // if either list is null.
    private fun getTargetNicks(attachment: ChatRoomNotificationAttachment): String {
        if (attachment.targets == null || attachment.targetNicks == null) {
            return ""
        }
        val builder = StringBuilder()
        val targets = attachment.targets
        val targetNicks = attachment.targetNicks
        if (attachment.targetNicks != null) {
            // Loops over the nickname indices and reads targets at the same index, so the two
            // lists are expected to line up.
            for (i in targetNicks.indices) {
                builder.append(if (User.getUser().id == targets[i]) "你" else targetNicks[i])
                builder.append(",")// 分隔符

            }
            // Drops the comma added after the last name; this is skipped when there were no
            // nicknames.
            if (builder.isNotEmpty()) {
                builder.deleteCharAt(builder.length - 1)
            }
        }

        return builder.toString();
    }

    // Concatenates pre, targets and operate in that order, skipping null or empty parts; if all
    // three are empty, it returns an empty string.
    private fun buildText(pre: String?, targets: String?, operate: String?): String {
        val builder = StringBuilder()
        if (!TextUtils.isEmpty(pre)) {
            builder.append(pre)
        }
        if (!TextUtils.isEmpty(targets)) {
            builder.append(targets)
        }
        if (!TextUtils.isEmpty(operate)) {
            builder.append(operate)
        }
        return builder.toString()
    }

    private fun buildText(targets: String?, operate: String?): String {
        return buildText(null, targets, operate);
    }

    // Fixed-sentence form: passes the text as operate with no prefix and no targets.
    private fun buildText(operate: String): String {
        return buildText(null, operate);
    }
}
