/*
 * Runs one IM chat screen for a single-user or team session: it shows the message list, a
 * text/voice input bar, and an emoji or "more" panel under the input bar. Input comes from typed
 * text, hold-to-talk recording, picked images or videos, and audio/video call buttons. Each
 * outgoing message is sent through MsgChatViewModel and added to the list at once. Incoming,
 * history and status updates come back through the view model's LiveData. Every list change goes
 * through addMessage, which drops duplicates and inserts time separators. The keyboard listener,
 * the panel flag and setBottomHeight together size the bottom area.
 */
package com.jalnoza.doujin.modules.msg

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.UriUtils
import com.lib.base.nav.FragmentParams
import com.lib.base.util.FileUtil
import com.lib.base.util.TaskUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.media.record.AudioRecorder
import com.netease.nimlib.sdk.media.record.IAudioRecordCallback
import com.netease.nimlib.sdk.media.record.RecordType
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.team.model.Team
import com.netease.yunxin.nertc.model.UserModel
import com.netease.yunxin.nertc.ui.NERTCVideoCallActivity
import com.netease.yunxin.nertc.ui.team.TeamG2Activity
import com.jalnoza.doujin.R
import com.jalnoza.doujin.adapter.MsgChatAdapter
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.entity.IMTimeMsg
import com.jalnoza.doujin.entity.MsgChatParams
import com.jalnoza.doujin.model.MsgChatViewModel
import com.jalnoza.doujin.modules.comm.EmojiFragment
import com.jalnoza.doujin.util.JumpUtil
import com.jalnoza.doujin.util.TextWatcherSimple
import com.jalnoza.doujin.util.emoji.Emojicon
import com.jalnoza.doujin.util.nim.IMTeam
import com.jalnoza.doujin.util.nim.IMType
import com.jalnoza.doujin.util.nim.IMUser
import com.jalnoza.doujin.util.nim.NimCallback
import com.jalnoza.doujin.util.nim.NimCommonUtil
import com.jalnoza.doujin.widget.MessageDialog
import kotlinx.android.synthetic.main.fragment_msg_chat.*
import java.io.File

class MsgChatFragment : AppFragment<MsgChatViewModel>() {
    /**
     * Read from the arguments in initData under the same key newInstance writes; every later
     * method reads its id and type, so initData must run first.
     */
    private lateinit var mChatParams: MsgChatParams
    /**
     * Starts at 278dp converted to pixels and is replaced by the first real keyboard height over
     * 100 pixels; getBottomSubHeight sizes the panel from it.
     */
    private var mKeyboardHeight = 0 //键盘高度
    /**
     * Kept so setBottomHeight can cancel a running height animation before starting a new one.
     */
    private var mHeightAnimator: ValueAnimator? = null
    /**
     * True while the emoji or more panel owns the bottom area; while it is set, keyboard height
     * changes do not resize the bottom area.
     */
    private var isBottomSubShow = false
    /**
     * Registered with ConfigIM at the end of initData and removed in onDestroy.
     */
    private var mIMListener: ConfigIM.IMListener? = null
    private lateinit var mMsgAdapter: MsgChatAdapter

    override fun initViewModel(): MsgChatViewModel {
        return ViewModelProvider(this).get(MsgChatViewModel::class.java)
    }

    override fun initView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_msg_chat, container, false)
    }

    override fun initData() {
        // Hides the keyboard 100 ms after setup; the null-safe access skips this if the view is
        // gone by then.
        etMsg.postDelayed(object : Runnable {
            override fun run() {
                etMsg?.let {
                    KeyboardUtils.hideSoftInput(it)
                }

            }
        }, 100)
        setHasOptionsMenu(true)
        // Throws if the arguments lack a MsgChatParams, because the cast is not a safe cast.
        mChatParams = arguments?.getSerializable("KEY_OBJECT") as MsgChatParams
        ivKeyboard.visibility = View.GONE
        tvSend.visibility = View.GONE
        updateTitle()

        //表情
        val emojiFragment = EmojiFragment.newInstance()
        childFragmentManager.beginTransaction().replace(R.id.llEmoji, emojiFragment).commit()
        emojiFragment.setSelectListener(object : EmojiFragment.OnEmojiSelectListener {
            override fun onEmojiSelect(emoji: Emojicon) {
                etMsg.append(emoji.emoji)
            }
        })

        //消息列表
        mMsgAdapter = MsgChatAdapter(mActivity, mChatParams)
        val layoutManager = LinearLayoutManager(mActivity)
        listMsg.layoutManager = layoutManager
        listMsg.adapter = mMsgAdapter
        listMsg.isNestedScrollingEnabled = false

        // 聊天信息
        ivInfo.setOnClickListener {
            JumpUtil.toChatInfo(mActivity, mChatParams.id, mChatParams.type)
        }

        //刷新
        refreshLayout.setOnRefreshListener {
            // Pulling to refresh asks for an older page; the result arrives through
            // historyMsgLiveData, which prepends it and ends the refresh.
            mViewModel.loadHistoryMsgList(mChatParams)
        }

        //滚动到底部
        listMsg.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            //判断键盘是否弹起
            if (bottom < oldBottom) {
                scrollToBottom()
            }
        }

        //输入框变化
        etMsg.addTextChangedListener(object : TextWatcherSimple() {
            // A blank or whitespace-only input shows the more button and hides send. Any other
            // text does the reverse, so send and more are never visible together.
            override fun afterTextChanged(s: Editable) {
                val msg: String = etMsg.text.toString()
                if (TextUtils.isEmpty(msg.trim())) {
                    ivEmoji.visibility = View.VISIBLE
                    ivMore.visibility = View.VISIBLE
                    tvSend.visibility = View.GONE
                } else {
                    ivEmoji.visibility = View.VISIBLE
                    ivMore.visibility = View.GONE
                    tvSend.visibility = View.VISIBLE
                }
            }
        })

        //键盘高度，距离底部高度
        mKeyboardHeight = ConvertUtils.dp2px(278f)
        KeyboardUtils.registerSoftInputChangedListener(mActivity,
            object : KeyboardUtils.OnSoftInputChangedListener {
                override fun onSoftInputChanged(height: Int) {
                    // Only heights above 100 pixels are remembered, so a closing keyboard (height
                    // 0) does not overwrite the panel size.
                    if (height > 100 && mKeyboardHeight != height) {
                        mKeyboardHeight = height
                    }
                    // With no panel open, the bottom area follows the keyboard: it grows to the
                    // keyboard height and shrinks to 0 when the keyboard closes.
                    if (!isBottomSubShow) {
                        setBottomHeight(height)
                    }
                }
            })

        //点击列表，关闭键盘
        listMsg.setOnTouchListener(object : View.OnTouchListener {
            // Returning false leaves the touch to the list, so scrolling still works while the
            // panel and keyboard close.
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (isBottomSubShow) {
                    hideBottomSub()
                    setBottomHeight(0)
                }
                KeyboardUtils.hideSoftInput(etMsg)
                return false
            }
        })

        //点击EditText，关闭表情和更多布局
        etMsg.setOnClickListener(object : View.OnClickListener {
            // Clearing the panel flag lets the keyboard listener take over the bottom height when
            // the keyboard opens.
            override fun onClick(v: View?) {
                hideBottomSub()
            }
        })

        etMsg.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) hideBottomSub()
            }
        }

        //点击语音
        ivAudio.setOnClickListener(object : View.OnClickListener {
            // Switches to voice mode: the text field gives way to the hold-to-talk button, and the
            // bottom area collapses to 0.
            override fun onClick(v: View?) {
                ivAudio.visibility = View.GONE
                ivKeyboard.visibility = View.VISIBLE
                etMsg.visibility = View.GONE
                tvSpeak.visibility = View.VISIBLE
                hideBottomSub()
                setBottomHeight(0)
                KeyboardUtils.hideSoftInput(etMsg)
            }
        })

        //点击键盘
        ivKeyboard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ivAudio.visibility = View.VISIBLE
                ivKeyboard.visibility = View.GONE
                etMsg.visibility = View.VISIBLE
                tvSpeak.visibility = View.GONE
                hideBottomSub()
                KeyboardUtils.showSoftInput(etMsg)
            }
        })

        //点击表情
        ivEmoji.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ivAudio.visibility = View.VISIBLE
                ivKeyboard.visibility = View.GONE
                etMsg.visibility = View.VISIBLE
                tvSpeak.visibility = View.GONE
                // A second tap on the emoji button while the emoji panel is open switches back to
                // the keyboard. In multi-window mode the height is also set to 0 here, and the
                // keyboard listener then resizes it. Any other case opens the emoji panel at
                // getBottomSubHeight and hides the keyboard. The panel flag stops the listener
                // from collapsing it.
                if (isBottomSubShow && llEmoji.visibility == View.VISIBLE) {
                    hideBottomSub()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (mActivity.isInMultiWindowMode) {
                            setBottomHeight(0)
                        }
                    }
                    KeyboardUtils.showSoftInput(etMsg)
                } else {
                    showBottomSub(llEmoji)
                    setBottomHeight(getBottomSubHeight())
                    KeyboardUtils.hideSoftInput(etMsg)
                }
            }
        })

        //点击更多
        ivMore.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ivAudio.visibility = View.VISIBLE
                ivKeyboard.visibility = View.GONE
                etMsg.visibility = View.VISIBLE
                tvSpeak.visibility = View.GONE
                // Same toggle as the emoji button, but for the more panel: a repeat tap returns to
                // the keyboard, any other tap shows llMore.
                if (isBottomSubShow && llMore.visibility == View.VISIBLE) {
                    hideBottomSub()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (mActivity.isInMultiWindowMode) {
                            setBottomHeight(0)
                        }
                    }
                    KeyboardUtils.showSoftInput(etMsg)
                } else {
                    showBottomSub(llMore)
                    setBottomHeight(getBottomSubHeight())
                    KeyboardUtils.hideSoftInput(etMsg)
                }
            }
        })

        //发送消息
        tvSend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only trimmed, non-empty text is sent. The message is added to the list right
                // away instead of waiting for a callback; a later status update for it is matched
                // by isTheSame in msgStatusLiveData.
                val msg: String = etMsg.text.toString()
                val text = msg.trim()
                if (!TextUtils.isEmpty(text)) {
                    val imMsg: IMMessage =
                        MessageBuilder.createTextMessage(mChatParams.id, mChatParams.type, text)
                    mViewModel.sendMsg(imMsg)
                    addMessage(listOf(imMsg), false)
                    etMsg.setText("")
                    scrollToBottom()
                }
            }
        })

        //更多图片
        ivMoreImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The picker starts only after storage permission is granted; onActivityResult
                // receives the result under CODE_IMAGE.
                PermissionUtils.permission(PermissionConstants.STORAGE).callback(object :
                    PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        val intent = Intent(Intent.ACTION_PICK)
                        intent.type = MediaStore.Images.Media.CONTENT_TYPE
                        startActivityForResult(intent, CODE_IMAGE)
                    }

                    override fun onDenied() {
                        JumpUtil.toSetting(mActivity, "需要读写手机存储权限，请去系统设置页面开启")
                    }
                }).request()
            }
        })

        //更多视频
        ivMoreVideo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Same flow as the image picker, but for videos, with the result returned under
                // CODE_VIDEO.
                PermissionUtils.permission(PermissionConstants.STORAGE).callback(object :
                    PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        val intent = Intent(Intent.ACTION_PICK)
                        intent.type = MediaStore.Video.Media.CONTENT_TYPE
                        startActivityForResult(intent, CODE_VIDEO)
                    }

                    override fun onDenied() {
                        JumpUtil.toSetting(mActivity, "需要读写手机存储权限，请去系统设置页面开启")
                    }
                }).request()
            }
        })

        //点击语音通话
        ivMoreFaceAudio.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                PermissionUtils.permission(
                    PermissionConstants.STORAGE,
                    PermissionConstants.CAMERA,
                    PermissionConstants.MICROPHONE
                ).callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        // In a single-user session the callee's account, name and avatar come from
                        // IMUser and start an audio call. In a team session the member list is
                        // fetched asynchronously, and the team call starts only if that result is
                        // non-null.
                        if (mChatParams.type == SessionTypeEnum.P2P) {
                            val user = IMUser.getIMUser(mChatParams.id)
                            val userModel = UserModel()
                            userModel.imAccid = mChatParams.id
                            userModel.nickname = user.name
                            userModel.avatar = user.avatar
                            NERTCVideoCallActivity.startAudioCallOther(mActivity, userModel)
                        } else {
                            IMTeam.getIMTeamUsers(mChatParams.id, object : NimCallback<List<IMUser>?> {
                                override fun onResult(result: List<IMUser>?) {
                                    result?.let {
                                        val users = ArrayList<String>()
                                        for (user in result) {
                                            users.add(user.userId)
                                        }
                                        TeamG2Activity.startActivity(activity, false, mChatParams.id, users, "")
                                    }
                                }
                            })
                        }
                    }

                    override fun onDenied() {
                        // Opens the settings prompt for the first missing permission, checked in
                        // the order storage, camera, microphone, so only one prompt is shown.
                        if (!PermissionUtils.isGranted(PermissionConstants.STORAGE)) {
                            JumpUtil.toSetting(mActivity, "需要读写手机存储权限，请去系统设置页面开启")
                        } else if (!PermissionUtils.isGranted(PermissionConstants.CAMERA)) {
                            JumpUtil.toSetting(mActivity, "需要相机权限，请去系统设置页面开启")
                        } else if (!PermissionUtils.isGranted(PermissionConstants.MICROPHONE)) {
                            JumpUtil.toSetting(mActivity, "需要录音权限，请去系统设置页面开启")
                        }
                    }
                }).request()
            }
        })


        //点击视频通话
        ivMoreFaceVideo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                PermissionUtils.permission(
                    PermissionConstants.STORAGE,
                    PermissionConstants.CAMERA,
                    PermissionConstants.MICROPHONE
                ).callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        // Mirrors the audio-call handler, but starts a video call for a
                        // single-user session; the team branch is the same.
                        if (mChatParams.type == SessionTypeEnum.P2P) {
                            val user = IMUser.getIMUser(mChatParams.id)
                            val userModel = UserModel()
                            userModel.imAccid = mChatParams.id
                            userModel.nickname = user.name
                            userModel.avatar = user.avatar
                            NERTCVideoCallActivity.startCallOther(mActivity, userModel)
                        } else {
                            IMTeam.getIMTeamUsers(mChatParams.id, object : NimCallback<List<IMUser>?> {
                                override fun onResult(result: List<IMUser>?) {
                                    result?.let {
                                        val users = ArrayList<String>()
                                        for (user in result) {
                                            users.add(user.userId)
                                        }
                                        TeamG2Activity.startActivity(activity, false, mChatParams.id, users, "")
                                    }
                                }
                            })
                        }

                    }

                    override fun onDenied() {
                        if (!PermissionUtils.isGranted(PermissionConstants.STORAGE)) {
                            JumpUtil.toSetting(mActivity, "需要读写手机存储权限，请去系统设置页面开启")
                        } else if (!PermissionUtils.isGranted(PermissionConstants.CAMERA)) {
                            JumpUtil.toSetting(mActivity, "需要相机权限，请去系统设置页面开启")
                        } else if (!PermissionUtils.isGranted(PermissionConstants.MICROPHONE)) {
                            JumpUtil.toSetting(mActivity, "需要录音权限，请去系统设置页面开启")
                        }
                    }
                }).request()
            }
        })

        //点击文件
        ivMoreFile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

            }
        })

        //语音按钮点击
        tvSpeak.setOnTouchListener(object : View.OnTouchListener {
            // A press starts recording once storage and microphone are granted. Releasing or
            // cancelling the touch ends it; whether it is discarded depends on where the finger
            // is. Moving the finger only recolours the cancel tip.
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // Without both permissions, the press only starts a permission request.
                    // Returning false means this gesture gets no further events, so the user has
                    // to press again after granting.
                    if (!PermissionUtils.isGranted(PermissionConstants.STORAGE, PermissionConstants.MICROPHONE)) {
                        PermissionUtils.permission(PermissionConstants.STORAGE, PermissionConstants.MICROPHONE).callback(object : PermissionUtils.SimpleCallback {
                            override fun onGranted() {

                            }

                            override fun onDenied() {
                                if (!PermissionUtils.isGranted(PermissionConstants.STORAGE)) {
                                    JumpUtil.toSetting(mActivity, "需要读写手机存储权限，请去系统设置页面开启")
                                } else if (!PermissionUtils.isGranted(PermissionConstants.MICROPHONE)) {
                                    JumpUtil.toSetting(mActivity, "需要录音权限，请去系统设置页面开启")
                                }
                            }
                        }).request()
                        return false
                    } else {
                        // The recorder is built once and reused for every later press, so the
                        // callback's counter and timer handle are carried from one recording to
                        // the next.
                        if (mAudioRecord == null) {
                            // Records in AAC with a limit of 120 passed to the recorder;
                            // onRecordReachedMaxTime reports when that limit is hit.
                            mAudioRecord = AudioRecorder(mActivity, RecordType.AAC, 120, object : IAudioRecordCallback {
                                override fun onRecordReady() {

                                }

                                // These fields belong to the callback object, not the fragment;
                                // onRecordStart and onRecordCancel reset them for each recording.
                                var audioSecTime = 0
                                var audioTimeCancel: TaskUtil.TaskCancel? = null

                                override fun onRecordStart(audioFile: File, recordType: RecordType) {
                                    // Keeps the screen on while recording; onRecordCancel clears
                                    // the same flag.
                                    mActivity.window.setFlags(
                                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                    )
                                    llAudioSpeaking?.visibility = View.VISIBLE
                                    tvSpeak?.text = "松开 结束"
                                    tvAudioCancelTip.setTextColor(Color.parseColor("#8344E2"))
                                    tvAudioTime?.text = "00:00"
                                    audioSecTime = 0
                                    // Counts elapsed seconds and redraws the label after one
                                    // second and then every second. Binding the task to the
                                    // fragment lifecycle stops it when the fragment ends.
                                    audioTimeCancel = TaskUtil.runOnUI(object : Runnable {
                                        override fun run() {
                                            audioSecTime += 1
                                            tvAudioTime.text = NimCommonUtil.secToTime(audioSecTime)
                                        }
                                    }, 1000, 1000)
                                    audioTimeCancel?.bindLifecycle(this@MsgChatFragment)
                                }

                                override fun onRecordSuccess(
                                    audioFile: File,
                                    audioLength: Long,
                                    recordType: RecordType
                                ) {
                                    // Resets the recording UI and timer first, then sends the
                                    // audio file as a message and shows it locally.
                                    onRecordCancel()
                                    val imMsg: IMMessage = MessageBuilder.createAudioMessage(
                                        mChatParams.id, mChatParams.type, audioFile, audioLength
                                    )
                                    mViewModel.sendMsg(imMsg)
                                    addMessage(listOf(imMsg), false)
                                    scrollToBottom()
                                }

                                override fun onRecordFail() {
                                    onRecordCancel()
                                }

                                override fun onRecordCancel() {
                                    // Passing 0 as the flags with FLAG_KEEP_SCREEN_ON as the mask
                                    // clears just that flag and leaves the other window flags
                                    // unchanged.
                                    mActivity.window.setFlags(
                                        0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                    )
                                    llAudioSpeaking?.visibility = View.GONE
                                    tvSpeak?.text = "按住 说话"
                                    tvAudioCancelTip.setTextColor(Color.parseColor("#8344E2"))
                                    tvAudioTime?.text = "00:00"
                                    audioSecTime = 0
                                    audioTimeCancel?.cancel()
                                }

                                override fun onRecordReachedMaxTime(maxTime: Int) {
                                    // The UI is reset before the dialog is shown. Confirming asks
                                    // the recorder to end the recording as a success, so it is
                                    // delivered through onRecordSuccess; dismissing sends nothing.
                                    onRecordCancel()
                                    MessageDialog.newInstance(object :
                                        MessageDialog.MessageListener() {
                                        override fun onInit(dialog: MessageDialog) {
                                            dialog.setContentText("录音达到最大时间，是否发送？")
                                        }

                                        override fun onConfirm(dialog: MessageDialog) {
                                            super.onConfirm(dialog)
                                            mAudioRecord?.handleEndRecord(true, maxTime)
                                        }
                                    }).show(this@MsgChatFragment)
                                }

                            })
                        }
                        mAudioRecord?.startRecord()
                    }
                } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    // NimCommonUtil.isCancelled decides from the touch position whether the
                    // release discards the recording (true) or finishes it (false).
                    val cancel: Boolean = NimCommonUtil.isCancelled(v, event)
                    mAudioRecord?.completeRecord(cancel)
                } else if (event.action == MotionEvent.ACTION_MOVE) {
                    if (NimCommonUtil.isCancelled(v, event)) {
                        tvAudioCancelTip.setTextColor(Color.parseColor("#FF0000"))
                    } else {
                        tvAudioCancelTip.setTextColor(Color.parseColor("#8344E2"))
                    }
                }
                // Consuming every event keeps the down, move and up events of one gesture on this
                // button.
                return true
            }
        })

        // Registers the view model for incoming messages in this session, loads the first history
        // page and checks the team mode. The observers below receive the results.
        mViewModel.setMsgListener(mChatParams)
        mViewModel.loadHistoryMsgList(mChatParams)
        mViewModel.checkTeamMode(mChatParams)
        mViewModel.newMsgLiveData.observe(this, object : Observer<List<IMMessage>> {
            override fun onChanged(msgList: List<IMMessage>) {
                // The title is refreshed in case a sender's name changed, then the new messages
                // are appended and the list scrolled down.
                updateTitle()
                addMessage(msgList, false)
                scrollToBottom()
            }
        })
        mViewModel.historyMsgLiveData.observe(this, object : Observer<List<IMMessage>> {
            override fun onChanged(msgList: List<IMMessage>) {
                refreshLayout.finishRefresh()
                // A page shorter than PAGE_NUM means no older messages are left. For example, 37
                // of 50 disables pull-to-refresh for good.
                if (msgList.size < PAGE_NUM) {
                    refreshLayout.setEnableRefresh(false)
                }
                // Captured before adding, so only the first page scrolls to the bottom; older
                // pages keep the reader's place.
                var isFirst = mMsgAdapter.dataSource.isEmpty()
                addMessage(msgList, true)
                if (isFirst) {
                    scrollToBottom()
                }
            }
        })
        mViewModel.msgStatusLiveData.observe(this, object : Observer<IMMessage> {
            override fun onChanged(msg: IMMessage) {
                //先更新，再添加
                var isAdd = true
                // If the message is already listed, its status is copied onto the listed item and
                // only that row is redrawn. Otherwise it is appended as a new message.
                for (item in mMsgAdapter.dataSource) {
                    if (item.isTheSame(msg)) {
                        val position = mMsgAdapter.dataSource.indexOf(item)
                        item.status = msg.status
                        mMsgAdapter.notifyItemChanged(position)
                        isAdd = false
                        break
                    }
                }
                if (isAdd) {
                    addMessage(listOf(msg), false)
                    scrollToBottom()
                }
            }
        })
        mViewModel.teamErrorTipLiveData.observe(this, object : Observer<String> {
            override fun onChanged(msg: String) {

            }
        })
        mIMListener = object : ConfigIM.IMListener {
            override fun onUserUpdate(user: IMUser) {
                val id = user.userId
                val itemCount = mMsgAdapter.dataSource.size
                // Redraws every row whose session or sender is the updated user, and refreshes the
                // title with each match so a new name shows in the header.
                for (i in 0 until itemCount) {
                    val msg = mMsgAdapter.dataSource[i]
                    if (msg.sessionId == id || msg.fromAccount == id) {
                        mMsgAdapter.notifyItemChanged(i)
                        updateTitle()
                    }
                }
            }

            override fun onTeamUpdate(team: IMTeam) {
                val id = team.teamId
                val itemCount = mMsgAdapter.dataSource.size
                // Redraws the rows of the updated team's session; only the session id is compared
                // here.
                for (i in 0 until itemCount) {
                    val msg = mMsgAdapter.dataSource[i]
                    if (msg.sessionId == id) {
                        mMsgAdapter.notifyItemChanged(i)
                        updateTitle()
                    }
                }
            }

            // Lets ConfigIM close this chat by finishing the host activity.
            override fun onCloseChat() {
                mActivity.finish()
            }
        }
        ConfigIM.addListener(mIMListener!!)
    }

    override fun onResume() {
        super.onResume()
        val service = NIMClient.getService(MsgService::class.java)
        // Tells the IM SDK which session is on screen while the fragment is resumed; onPause
        // resets it to none.
        service.setChattingAccount(mChatParams.id, mChatParams.type)
    }

    override fun onPause() {
        super.onPause()
        val service = NIMClient.getService(MsgService::class.java)
        service.setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None)
        KeyboardUtils.hideSoftInput(etMsg)
    }

    /**
     * What initData started with the view ends with it: a recording still running is cancelled
     * while its views are there, and the keyboard listener is unregistered.
     */
    override fun onDestroyView() {
        mAudioRecord?.completeRecord(true)
        KeyboardUtils.unregisterSoftInputChangedListener(mActivity.window)
        super.onDestroyView()
    }

    /**
     * Removes the IM listener and releases the adapter, so no updates reach the fragment after it
     * is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mIMListener?.let {
            ConfigIM.removeListener(it)
        }
        mMsgAdapter.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick with a non-null Uri produces a message; a cancelled or empty
        // result is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CODE_IMAGE && data != null) {
                val uri = data.data
                if (uri != null) {
                    // Converting the Uri to a file and compressing it (with 1024 passed as the
                    // size argument) runs off the main thread. Building and sending the message
                    // switches back to the UI thread, because it touches the adapter.
                    TaskUtil.run(object : Runnable {
                        override fun run() {
                            val originalFile = UriUtils.uri2File(uri)
                            val file = FileUtil.compressImageFile(originalFile, 1024)
                            TaskUtil.runOnUI(object : Runnable {
                                override fun run() {
                                    val imMsg: IMMessage = MessageBuilder.createImageMessage(
                                        mChatParams.id, mChatParams.type, file
                                    )
                                    mViewModel.sendMsg(imMsg)
                                    addMessage(listOf(imMsg), false)
                                    scrollToBottom()
                                }
                            })
                        }
                    })
                }
            } else if (requestCode == CODE_VIDEO && data != null) {
                val uri = data.data
                uri?.let {
                    // The video branch runs on the calling thread. Duration, height and width are
                    // read from a media player that is released right after; each value falls back
                    // to 0 when no player is returned.
                    val file = UriUtils.uri2File(uri)
                    val mediaPlayer = NimCommonUtil.getVideoMediaPlayer(mActivity, file)
                    val duration = mediaPlayer?.duration?.toLong() ?: 0L
                    val height = mediaPlayer?.videoHeight ?: 0
                    val width = mediaPlayer?.videoWidth ?: 0
                    mediaPlayer?.release()
                    // This hashes the file's path string with MD5, not the file's bytes, and
                    // passes that hash with the video message.
                    val md5 = EncryptUtils.encryptMD5ToString(file.absolutePath)
                    val imMsg: IMMessage = MessageBuilder.createVideoMessage(
                        mChatParams.id, mChatParams.type, file, duration, width, height, md5
                    )
                    mViewModel.sendMsg(imMsg)
                    addMessage(listOf(imMsg), false)
                    scrollToBottom()
                }
            }
        }
    }

    /**
     * Created on the first permitted press of the talk button and reused after that.
     */
    private var mAudioRecord: AudioRecorder? = null

    /**
     * A single-user session is titled with the user's name. A team session is titled with the
     * team's name, and the info button is hidden when the team's origin is known and isMyTeam is
     * false. Other session types leave the title and button unchanged.
     */
    private fun updateTitle() {
        if (mChatParams.type == SessionTypeEnum.P2P) {
            val user = IMUser.getIMUser(mChatParams.id)
            tvTitle.text = user.name
        } else if (mChatParams.type == SessionTypeEnum.Team) {
            val team = IMTeam.getIMTeam(mChatParams.id)
            tvTitle.text = team.name
            val origin: Team? = IMTeam.getIMTeam(mChatParams.id).teamOrigin
            if (origin != null && !origin.isMyTeam) {
                ivInfo.visibility = View.GONE
            } else {
                ivInfo.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The target index is fixed when this is called. The scroll is posted so it runs after the
     * adapter's pending inserts have been laid out. An empty list does nothing.
     */
    private fun scrollToBottom() {
        if (mMsgAdapter.dataSource.size > 0) {
            val lastMsgPosition = mMsgAdapter.dataSource.size - 1
            listMsg.post {
                listMsg.scrollToPosition(lastMsgPosition)
            }
        }
    }

    /**
     * Drops every incoming message that isTheSame as one already listed, so repeated deliveries
     * (local echo, status updates, overlapping history pages) appear once. It then adds time
     * separators. History is inserted at the top and live messages at the end, with only the
     * inserted range notified.
     */
    private fun addMessage(msgList: List<IMMessage>, isHistory:Boolean) {
        val newMsgList = msgList.toMutableList()
        for (oldMsg in mMsgAdapter.dataSource) {
            val iterator = newMsgList.iterator()
            while (iterator.hasNext()) {
                val newMsg = iterator.next()
                if (newMsg.isTheSame(oldMsg)) {
                    iterator.remove()
                }
            }
        }
        val finalMsgList = addTimeMessage(newMsgList, isHistory)
        if (isHistory) {
            mMsgAdapter.dataSource.addAll(0, finalMsgList)
            mMsgAdapter.notifyItemRangeInserted(0, finalMsgList.size)
        } else {
            val insertStart = mMsgAdapter.dataSource.size
            mMsgAdapter.dataSource.addAll(finalMsgList)
            mMsgAdapter.notifyItemRangeInserted(insertStart, finalMsgList.size)
        }
    }

    /**
     * Inserts an IMTimeMsg before each countable message that comes more than 5 minutes (300,000
     * ms) after the previous separator. Example: with the last separator at 1,000,000 ms, a
     * message at 1,200,000 gets none, and one at 1,400,000 gets a separator stamped 1,400,000.
     * Live batches continue from the newest listed separator. History batches start from 0, so
     * their first countable message gets a separator whenever its time exceeds 300,000. Messages
     * of type EMPTY never trigger one. An empty input returns an empty list.
     */
    private fun addTimeMessage(msgList: List<IMMessage>, isHistory:Boolean):List<IMMessage>{
        val listTime = ArrayList<IMMessage>()
        if (msgList.isNotEmpty()) {
            var lastTime: Long = 0
            if (!isHistory) {
                for (i in mMsgAdapter.dataSource.size - 1 downTo 0) {
                    val item = mMsgAdapter.dataSource[i]
                    if (item is IMTimeMsg) {
                        lastTime = item.imTime
                        break
                    }
                }
            }
            val times = msgList.size
            for (i in 0 until times) {
                val item = msgList[i]
                if (item !is IMTimeMsg) {
                    if (IMType.getType(item) != IMType.EMPTY && item.time - lastTime > 5 * 60 * 1000) {
                        lastTime = item.time
                        listTime.add(IMTimeMsg(lastTime))
                    }
                }
                listTime.add(item)
            }
        }
        return listTime
    }

    private fun setBottomHeight(height: Int) {
        // The bottom container can be gone after the view is destroyed, so a late keyboard
        // callback returns without animating.
        if (llBottomParent == null) {
            return
        }
        if (mHeightAnimator != null) {
            mHeightAnimator!!.cancel()
        }
        // Animates the container from its current height to the target over 160 ms. Each frame
        // writes the height into the layout params and requests a layout, so a new target simply
        // takes over from the current height.
        mHeightAnimator = ValueAnimator.ofInt(llBottomParent.getHeight(), height)
        mHeightAnimator?.let {
            it.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val layoutParams: ViewGroup.LayoutParams = llBottomParent.getLayoutParams()
                    layoutParams.height = animation.animatedValue as Int
                    llBottomParent.requestLayout()
                }
            })
        }
        mHeightAnimator?.duration = 160
        mHeightAnimator?.start()
    }

    /**
     * Only the flag changes; the panels keep their visibility, and the bottom area shrinks through
     * setBottomHeight or the keyboard listener.
     */
    private fun hideBottomSub() {
        isBottomSubShow = false
    }

    /**
     * 显示布局
     *
     * @param emojiOrMore 表情或者更多
     */
    private fun showBottomSub(emojiOrMore: View) {
        // Both panels are hidden before the chosen one is shown, so exactly one of llEmoji and
        // llMore is visible.
        isBottomSubShow = true
        llEmoji.visibility = View.GONE
        llMore.visibility = View.GONE
        emojiOrMore.visibility = View.VISIBLE
    }

    /**
     * 底部表情，更多的高度
     */
    private fun getBottomSubHeight(): Int {
        // The last keyboard height is clamped between 150dp and half of (root height minus 100dp).
        // Example at density 3 with a 2000 px root: minimum 450, maximum (2000 − 300) / 2 = 850,
        // so a keyboard of 834 stays 834 and one of 900 becomes 850.
        var height = mKeyboardHeight
        val minHeight = ConvertUtils.dp2px(150f)
        val maxHeight = (mRootView.height - ConvertUtils.dp2px(100f)) / 2
        if (height < minHeight) {
            height = minHeight
        }
        if (height > maxHeight) {
            height = maxHeight
        }
        return height
    }

    companion object {
        /**
         * Page size for history loads; a smaller page turns off pull-to-refresh in the history
         * observer.
         */
        const val PAGE_NUM = 50
        /**
         * Request codes that onActivityResult uses to tell image picks from video picks.
         */
        private const val CODE_IMAGE = 1001
        private const val CODE_VIDEO = 1002

        fun newInstance(params: FragmentParams<MsgChatParams>): MsgChatFragment {
            val args = Bundle()
            // Stores the params under "KEY_OBJECT", the key initData reads them back from.
            args.putSerializable("KEY_OBJECT", params.params)
            val fragment = MsgChatFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
