/*
 * Renders a chat conversation's IM messages in a RecyclerView. getItemViewType maps each message
 * to an IMType value, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills
 * whichever views that layout contains. Binding is driven by which view ids are found in the
 * inflated layout rather than by the type itself, so each block runs only for layouts holding its
 * view. Every bind also starts a download of a missing attachment file. Voice playback state lives
 * in two fields shared by all rows, so starting a new clip stops the previous one, and onDestroy
 * stops playback when the screen goes away.
 */
package com.jalnoza.doujin.adapter

import android.app.Activity
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lib.base.nav.FragmentParams
import com.lib.base.nav.Navigation
import com.lib.base.util.GlideUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType
import com.netease.nimlib.sdk.media.player.AudioPlayer
import com.netease.nimlib.sdk.media.player.OnPlayListener
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment
import com.netease.nimlib.sdk.msg.attachment.FileAttachment
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment
import com.netease.nimlib.sdk.msg.attachment.NetCallAttachment
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.entity.MsgChatParams
import com.jalnoza.doujin.entity.User
import com.jalnoza.doujin.modules.comm.CommonPlayerFragment
import com.jalnoza.doujin.util.GPreviewUtil
import com.jalnoza.doujin.util.JumpUtil
import com.jalnoza.doujin.util.nim.IMType
import com.jalnoza.doujin.util.nim.IMUser
import com.jalnoza.doujin.util.nim.NimCommonUtil
import com.jalnoza.doujin.util.nim.NimMsgUtil

/**
 * mParams supplies the session type and id, which decide how sender names are resolved; mContext
 * is used for inflation and strings, and is cast to Activity for previews.
 */
class MsgChatAdapter(private val mContext: Context, private val mParams: MsgChatParams) : RecyclerView.Adapter<CommonViewHolder>() {

    /**
     * Messages in display order, indexed directly by adapter position; the only notify call inside
     * the adapter is the retry path's notifyItemChanged, so callers that change this list must
     * notify the adapter themselves.
     */
    val dataSource = mutableListOf<IMMessage>()
    /**
     * Message whose voice clip is playing; set when playback starts and cleared on completion,
     * interruption or error, and used to detect a second tap on the same row.
     */
    var mCurrentAudioMsg: IMMessage? = null
    /**
     * One player shared by all rows; the current one is stopped before a new one replaces it.
     */
    var mAudioPlayer: AudioPlayer? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
        // Each IMType has a _right layout for sent messages and a _left layout for received ones;
        // any unknown value falls back to the empty layout, in which none of the views looked up
        // during binding are expected to exist.
        val layoutId = when (viewType) {
            IMType.TIME.value -> R.layout.adapter_msg_chat_time
            IMType.NOTIFICATION.value -> R.layout.adapter_msg_chat_notification
            IMType.TEXT_SEND.value -> R.layout.adapter_msg_chat_text_right
            IMType.TEXT_RECEIVE.value -> R.layout.adapter_msg_chat_text_left
            IMType.IMAGE_SEND.value -> R.layout.adapter_msg_chat_image_right
            IMType.IMAGE_RECEIVE.value -> R.layout.adapter_msg_chat_image_left
            IMType.AUDIO_SEND.value -> R.layout.adapter_msg_chat_audio_right
            IMType.AUDIO_RECEIVE.value -> R.layout.adapter_msg_chat_audio_left
            IMType.VIDEO_SEND.value -> R.layout.adapter_msg_chat_video_right
            IMType.VIDEO_RECEIVE.value -> R.layout.adapter_msg_chat_video_left
            IMType.CALL_SEND.value -> R.layout.adapter_msg_chat_call_right
            IMType.CALL_RECEIVE.value -> R.layout.adapter_msg_chat_call_left
            IMType.FILE_SEND.value -> R.layout.adapter_msg_chat_file_right
            IMType.FILE_RECEIVE.value -> R.layout.adapter_msg_chat_file_left
            else -> R.layout.adapter_msg_chat_empty
        }
        val view = LayoutInflater.from(mContext).inflate(layoutId, parent, false)
        return CommonViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
        val bean = dataSource[position]
        val view = holder.itemView
        // The P2P record supplies the avatar in every session type, while the name depends on the
        // session: P2P uses that record's name, Team looks up the per-team record keyed by
        // mParams.id, and other types use the message's own nick.
        val user = IMUser.getIMUser(bean.fromAccount)
        val name = when (mParams.type) {
            SessionTypeEnum.P2P -> user.name
            SessionTypeEnum.Team -> {
                val teamUser = IMUser.getIMUser(bean.fromAccount, mParams.id)
                teamUser.nameInTeam
            }
            else -> bean.fromNick
        }

        // 检查附件文件是否下载
        downloadFile(bean)

        // 名称
        view.findViewById<TextView?>(R.id.tvMsgName)?.let {
            // Names appear only on incoming team messages; the else branch hides the view so a
            // recycled holder doesn't keep a stale name.
            if (mParams.type == SessionTypeEnum.Team && bean.direct == MsgDirectionEnum.In) {
                it.visibility = View.VISIBLE
                it.text = name
            } else {
                it.visibility = View.GONE
            }
        }
        // 头像
        view.findViewById<ImageView>(R.id.ivMsgAvatar)?.let {
            GlideUtil.loadImage(it, user.avatar, R.drawable.me_photo_default)
            it.setOnClickListener {
                // Tapping an avatar always opens P2P chat info for the sender, even inside a team
                // session.
                JumpUtil.toChatInfo(mContext, user.userId, SessionTypeEnum.P2P)
            }
        }
        // 发送状态
        view.findViewById<View?>(R.id.pbMsgProgress)?.let {
            val tvStatus = view.findViewById<View>(R.id.tvMsgStatus)
            val ivStatus = view.findViewById<View>(R.id.ivMsgStatus)
            // All status views are reset first because holders are recycled; the status switch
            // below then reveals at most one of them.
            it.visibility = View.GONE
            tvStatus?.visibility = View.GONE
            ivStatus?.visibility = View.GONE
            ivStatus?.setOnClickListener(null)
            // Messages flagged by isBlackMsg are forced to success so they show neither spinner
            // nor retry icon; this changes the message object itself, not just the view.
            if (NimMsgUtil.isBlackMsg(bean)) {
                bean.status = MsgStatusEnum.success
            }
            when (bean.status) {
                // Draft and sending both show the progress bar.
                MsgStatusEnum.draft, MsgStatusEnum.sending -> it.visibility = View.VISIBLE
                MsgStatusEnum.fail -> {
                    ivStatus?.visibility = View.VISIBLE
                    ivStatus?.setOnClickListener {
                        // Status is flipped to sending and the row rebound before resending, so
                        // the spinner replaces the retry icon at once.
                        bean.status = MsgStatusEnum.sending
                        notifyItemChanged(position)
                        // 向服务器重新发送消息
                        NimMsgUtil.sendMsg(bean, true, null)
                    }
                }
                // 撤回消息, 已读, 删除等
                else -> {}
            }
        }
        // 时间
        view.findViewById<TextView?>(R.id.tvMsgTime)?.let {
            // Time rows get their text from getMsgContent, the same call used for notification
            // rows.
            it.text = NimMsgUtil.getMsgContent(bean)
        }
        // 通知
        view.findViewById<TextView?>(R.id.tvMsgContent)?.let {
            it.text = NimMsgUtil.getMsgContent(bean)
        }
        // 图片
        view.findViewById<ImageView?>(R.id.ivMsgImage)?.let {
            // The cast relies on ivMsgImage being present only in image layouts; the video, audio
            // and call blocks below rely on their own view ids in the same way.
            val imageAttach: ImageAttachment = bean.attachment as ImageAttachment
            // The display size is computed from the original width and height and written into the
            // layout params before loading, so the view is sized before the image arrives.
            val displaySize: IntArray = NimMsgUtil.getThumbnailDisplaySize(imageAttach.width, imageAttach.height)
            it.layoutParams.width = displaySize[0]
            it.layoutParams.height = displaySize[1]
            // Prefers the full local file, then the local thumbnail, with a corner radius of 5;
            // with neither, the drawable is cleared so a recycled view doesn't show another
            // message's picture.
            if (!TextUtils.isEmpty(imageAttach.path))
                GlideUtil.loadRoundImage(it, imageAttach.path, 5)
            else if (!TextUtils.isEmpty(imageAttach.thumbPath))
                GlideUtil.loadRoundImage(it, imageAttach.thumbPath, 5)
            else
                it.setImageDrawable(null)
            it.setOnClickListener {
                // Preview source order is local path, remote url, local thumbnail, remote
                // thumbnail; if all are empty, the tap does nothing.
                var url: String? = null
                if (!TextUtils.isEmpty(imageAttach.path)) {
                    url = imageAttach.path
                } else if (!TextUtils.isEmpty(imageAttach.url)) {
                    url = imageAttach.url
                } else if (!TextUtils.isEmpty(imageAttach.thumbPath)) {
                    url = imageAttach.thumbPath
                } else if (!TextUtils.isEmpty(imageAttach.thumbUrl)) {
                    url = imageAttach.thumbUrl
                }
                url?.run {
                    GPreviewUtil.showImage((mContext as Activity), it, this)
                }
            }
        }
        // 视频
        val ivVideo = view.findViewById<ImageView?>(R.id.ivMsgVideo)
        val tvVideo = view.findViewById<TextView>(R.id.tvMsgVideo)
        ivVideo?.let {
            val videoAttach: VideoAttachment = bean.attachment as VideoAttachment
            val displaySize: IntArray = NimMsgUtil.getThumbnailDisplaySize(videoAttach.width, videoAttach.height)
            it.layoutParams.width = displaySize[0]
            it.layoutParams.height = displaySize[1]
            if (!TextUtils.isEmpty(videoAttach.path)) {
                GlideUtil.loadRoundImage(it, videoAttach.path, 5)
            } else if (!TextUtils.isEmpty(videoAttach.thumbPath)) {
                GlideUtil.loadRoundImage(it, videoAttach.thumbPath, 5)
            } else {
                it.setImageDrawable(null)
            }
            // Duration is in milliseconds and is truncated to whole seconds, e.g. 65400 becomes 65
            // before formatting.
            tvVideo?.text = NimCommonUtil.secToTime((videoAttach.duration / 1000).toInt())
            it.setOnClickListener {
                var url: String? = null
                if (!TextUtils.isEmpty(videoAttach.path)) {
                    url = videoAttach.path
                } else if (!TextUtils.isEmpty(videoAttach.url)) {
                    url = videoAttach.url
                }
                url?.run {
                    // A positive duration opens the player fragment with the chosen url; a zero
                    // duration falls back to an image preview anchored on the thumbnail view.
                    if (videoAttach.duration > 0) {
                        Navigation.jumpFragment(mContext, CommonPlayerFragment::class.java,
                            FragmentParams(url))
                    } else {
                        GPreviewUtil.showImage(mContext as Activity, ivVideo, this)
                    }
                }
            }
        }
        // 语音
        val llMsgAudio = view.findViewById<LinearLayout?>(R.id.llMsgAudio)
        val ivMsgAudio = view.findViewById<ImageView?>(R.id.ivMsgAudio)
        val tvMsgAudio = view.findViewById<TextView?>(R.id.tvMsgAudio)
        val vMsgAudioUnread = view.findViewById<View?>(R.id.vMsgAudioUnread)
        llMsgAudio?.let {
            val audioAttach: AudioAttachment = bean.attachment as AudioAttachment
            // Bubble width is derived from the clip length in seconds, with 120 passed to
            // calculateBubbleWidth alongside it.
            val length = NimCommonUtil.getSecondsByMilliseconds(audioAttach.duration)
            val bubbleWidth = NimCommonUtil.calculateBubbleWidth(length, 120)
            val params = llMsgAudio.layoutParams
            params.width = bubbleWidth
            llMsgAudio.layoutParams = params
            if (tvMsgAudio != null) {
                // Shows the length followed by a double quote, e.g. 7 seconds displays as 7".
                tvMsgAudio.text = "$length\""
            }
            // The unread dot stays visible until the message status is read.
            if (bean.status == MsgStatusEnum.read) {
                vMsgAudioUnread?.visibility = View.GONE
            } else {
                vMsgAudioUnread?.visibility = View.VISIBLE
            }
            // 设置语音播放事件
            llMsgAudio.setOnClickListener {
                // Taps are ignored until the clip exists locally, which downloadFile arranges
                // during binding.
                if (TextUtils.isEmpty(audioAttach.path)) {
                    return@setOnClickListener
                }
                // The first play marks the message read, persists that through MsgService and
                // hides the dot right away.
                if (bean.status != MsgStatusEnum.read) {
                    bean.status = MsgStatusEnum.read
                    NIMClient.getService(MsgService::class.java).updateIMMessageStatus(bean)
                    vMsgAudioUnread?.visibility = View.GONE
                }
                // 点击的是正在播放的消息时只停止播放
                val isPlaying = bean.isTheSame(mCurrentAudioMsg)
                mAudioPlayer?.stop()
                if (isPlaying) {
                    return@setOnClickListener
                }
                mCurrentAudioMsg = bean
                mAudioPlayer = AudioPlayer(mContext, audioAttach.path, object : OnPlayListener {
                    override fun onPrepared() {}
                    // Completion stops the animation and shows the static final frame, with the
                    // drawable chosen by message direction.
                    override fun onCompletion() {
                        mCurrentAudioMsg = null
                        val dr = ivMsgAudio?.drawable
                        if (dr is AnimationDrawable) {
                            dr.stop()
                        }
                        if (bean.direct == MsgDirectionEnum.In) {
                            ivMsgAudio?.setImageResource(R.drawable.nim_audio_animation_list_left_3)
                        } else {
                            ivMsgAudio?.setImageResource(R.drawable.nim_audio_animation_list_right_3)
                        }
                    }
                    // Interruption and error reuse the completion reset so the icon never stays
                    // animated.
                    override fun onInterrupt() {
                        onCompletion()
                    }
                    override fun onError(error: String?) {
                        onCompletion()
                    }
                    override fun onPlaying(curPosition: Long) {}
                })
                // Playback uses the music stream; the icon is switched to the animation list
                // afterwards.
                mAudioPlayer?.start(AudioManager.STREAM_MUSIC)
                if (bean.direct == MsgDirectionEnum.In) {
                    ivMsgAudio?.setImageResource(R.drawable.nim_audio_animation_list_left)
                } else {
                    ivMsgAudio?.setImageResource(R.drawable.nim_audio_animation_list_right)
                }
                // The drawable is read after setImageResource so it is the newly set animation
                // list that gets started.
                val dr = ivMsgAudio?.drawable
                if (dr is AnimationDrawable) {
                    dr.start()
                }
            }
        }
        // 音视频
        val ivMsgCall = view.findViewById<ImageView?>(R.id.ivMsgCall)
        val tvMsgCall = view.findViewById<TextView?>(R.id.tvMsgCall)
        ivMsgCall?.let {
            val netCallAttach = bean.attachment as NetCallAttachment
            // The icon is picked by direction and by whether the call type equals the AUDIO
            // channel value; any other type gets the video icon.
            if (bean.direct == MsgDirectionEnum.In) {
                if (netCallAttach.type == ChannelType.AUDIO.value) {
                    ivMsgCall.setImageResource(R.drawable.avchat_left_type_audio)
                } else {
                    ivMsgCall.setImageResource(R.drawable.avchat_left_type_video)
                }
            } else {
                if (netCallAttach.type == ChannelType.AUDIO.value) {
                    ivMsgCall.setImageResource(R.drawable.avchat_right_type_audio)
                } else {
                    ivMsgCall.setImageResource(R.drawable.avchat_right_type_video)
                }
            }
            // Status 1 shows a duration, statuses 2 to 5 each map to a string resource, two of
            // them worded differently by direction, and any other status shows nothing.
            val text: String = when (netCallAttach.status) {
                1 -> {
                    var content = ""
                    // Only entries whose accid matches the logged-in user count, e.g. a matching
                    // entry with duration 75 gives secToTime(75); if several match the last wins,
                    // and none leaves the text empty.
                    netCallAttach.durations?.forEach {
                        if (TextUtils.equals(it.accid, User.getUser().id)) {
                            content = NimCommonUtil.secToTime(it.duration)
                        }
                    }
                    content
                }
                2 -> {
                    mContext.getString(R.string.avchat_cancel)
                }
                3 -> {
                    if (bean.direct == MsgDirectionEnum.In) mContext.getString(R.string.avchat_has_reject) else mContext.getString(R.string.avchat_be_rejected)
                }
                4 -> {
                    mContext.getString(R.string.avchat_no_pick_up)
                }
                5 -> {
                    if (bean.direct == MsgDirectionEnum.In) mContext.getString(R.string.avchat_is_busy_self) else mContext.getString(R.string.avchat_is_busy_opposite)
                }
                else -> {
                    ""
                }
            }
            tvMsgCall?.text = text
        }
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    override fun getItemViewType(position: Int): Int {
        val message = dataSource[position]
        // Returns the IMType value so it lines up with the branches in onCreateViewHolder.
        return IMType.getType(message).value
    }

    fun downloadFile(bean: IMMessage) {
        if (bean.attachment !is FileAttachment) return
        val attachment = bean.attachment as FileAttachment // 可以是图片、视频缩略图、音频等包含url的文件
        //没有下载的自动去下载
        if (bean.attachStatus != AttachStatusEnum.transferring
            && TextUtils.isEmpty(attachment.path)) {
            // Skipped while a transfer is running or once a local path exists, so repeated binds
            // don't start duplicate downloads; the callback only logs the result code and
            // exception and does not rebind the row.
            NimMsgUtil.getMsgService().downloadAttachment(bean, false)
                .setCallback(object : RequestCallbackWrapper<Void?>() {
                    override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                        ConfigIM.debug("downloadAttachment: $code ${exception?.toString()}")
                    }
                })
        }
    }

    // 停止音频播放
    fun onDestroy() {
        // Stops whichever clip is playing so audio doesn't outlive the chat screen.
        mAudioPlayer?.stop()
    }

}
