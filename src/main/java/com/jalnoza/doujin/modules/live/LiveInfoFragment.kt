/*
 * Runs the screen for one live room: a 16:9 player on top, a chat list, and an input bar whose
 * bottom area is shared by the soft keyboard and an emoji panel. initData reads the room id, adds
 * the player and emoji child fragments, wires the listeners and asks the view model for the room
 * info. When the live info arrives it is stored in mLiveBean, passed to the player and used to
 * enter the chat room, and incoming messages are appended to the chat adapter. The flag
 * isBottomSubShow and mKeyboardHeight are shared by the keyboard, emoji and touch handlers, so
 * that one animated height for llBottomParent follows whichever of them is open.
 */
package com.jalnoza.doujin.modules.live

import android.animation.ValueAnimator
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ScreenUtils
import com.lib.base.nav.FragmentParams
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage
import com.jalnoza.doujin.R
import com.jalnoza.doujin.adapter.LiveChatAdapter
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.entity.LiveInfoBean
import com.jalnoza.doujin.model.LiveInfoViewModel
import com.jalnoza.doujin.modules.comm.EmojiFragment
import com.jalnoza.doujin.util.TextWatcherSimple
import com.jalnoza.doujin.util.emoji.Emojicon

/**
 * 直播间信息页面
 */
class LiveInfoFragment : AppFragment<LiveInfoViewModel>() {
    companion object {
        /**
         * Puts params.params under "KEY_STRING"; initData reads it back as the room id and falls
         * back to an empty string.
         */
        fun newInstance(params: FragmentParams<String>) =
            LiveInfoFragment().apply {
                arguments = Bundle().apply {
                    putString("KEY_STRING", params.params)
                }
            }
    }


    private var mRoomId = ""
    /**
     * True while the emoji or more panel owns the bottom area; while it is set, keyboard height
     * changes do not resize that area.
     */
    private var isBottomSubShow = false


    private lateinit var mPlayerFragment: LivePlayerFragment
    private lateinit var mChatAdapter: LiveChatAdapter

    /**
     * Kept so that a new height animation can cancel one still running, and two animators never
     * write the same height.
     */
    private var mHeightAnimator: ValueAnimator? = null

    /**
     * Last keyboard height seen above 100 px, seeded with 278 dp; getBottomSubHeight sizes the
     * emoji panel from it.
     */
    private var mKeyboardHeight = 0

    override fun initViewModel(): LiveInfoViewModel =
        ViewModelProvider(this).get(LiveInfoViewModel::class.java)

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_live_info, container, false)
    }

    override fun initData() {
        mRoomId = arguments?.getString("KEY_STRING", "") ?: ""

        // The send button starts hidden, and the text watcher below shows it only when there is
        // text to send.
        requireView().findViewById<TextView>(R.id.tvSend).visibility = View.GONE

        mPlayerFragment = LivePlayerFragment()
        // 使用子Fragment管理器
        childFragmentManager
            .beginTransaction()
            .replace(R.id.llFragment, mPlayerFragment)
            .commit()

        val emojiFragment = EmojiFragment.newInstance()
        childFragmentManager.beginTransaction()
            .replace(R.id.llEmoji, emojiFragment)
            .commit()
        emojiFragment.setSelectListener(object: EmojiFragment.OnEmojiSelectListener {
            override fun onEmojiSelect(emojicon: Emojicon) {
                requireView().findViewById<EditText>(R.id.etMsg).append(emojicon.emoji)
            }

        })

        // 直播窗口大小
        val playerHeight = ScreenUtils.getAppScreenWidth() * 9 / 16

        val playerView = requireView().findViewById<FrameLayout>(R.id.llLivePlayer)
        playerView.layoutParams.height = playerHeight

        mPlayerFragment.setOnPlayerListener(object : LivePlayerFragment.OnPlayerListener {
            override fun onScreenSize(isFullScreen: Boolean) {
                val playerView = requireView().findViewById<FrameLayout>(R.id.llLivePlayer)
                val layoutParams = playerView.layoutParams
                // Full screen lets the player fill its parent and hides the status bar spacer and
                // the back button; the else branch puts back 607-style height and the views.
                if (isFullScreen) {
                    BarUtils.setStatusBarLightMode(mActivity, false)
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    requireView().findViewById<View>(R.id.v_statusBar).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.ivBack).visibility = View.GONE
                } else {
                    BarUtils.setStatusBarLightMode(mActivity, true)
                    layoutParams.height = playerHeight
                    requireView().findViewById<View>(R.id.v_statusBar).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
                    scrollToBottom() // 全屏状态转化为其他，消息滚到底部
                }

                playerView.requestLayout()
            }

        })

        mChatAdapter = LiveChatAdapter(mActivity)
        val layoutManager = LinearLayoutManager(mActivity)
        requireView().findViewById<RecyclerView>(R.id.listChat).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.listChat).adapter = mChatAdapter
        requireView().findViewById<RecyclerView>(R.id.listChat).isNestedScrollingEnabled = false

        // 监听键盘弹起
        requireView().findViewById<RecyclerView>(R.id.listChat)
            .addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // 键盘弹起
                    if (bottom < oldBottom) {
                        scrollToBottom() // 消息内容滑动到底部
                    }
                }
            })


        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Leaves the chat room first, since finishing the activity does not do that here.
                onBackPressed()
                mActivity.finish()
            }
        })

        requireView().findViewById<EditText>(R.id.etMsg).addTextChangedListener(object : TextWatcherSimple() {
            override fun afterTextChanged(s: Editable) {
                val inputText = requireView().findViewById<EditText>(R.id.etMsg).text.toString()
                // Whitespace-only input counts as empty, so "   " keeps the send button hidden.
                if (!TextUtils.isEmpty(inputText.trim())) {
                    requireView().findViewById<TextView>(R.id.tvSend).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.tvSend).visibility = View.GONE
                }
            }
        })

        // 键盘高度
        mKeyboardHeight = ConvertUtils.dp2px(278f) // 默认键盘高度

        // 监听键盘高度
        KeyboardUtils.registerSoftInputChangedListener(
            mActivity,
            object : KeyboardUtils.OnSoftInputChangedListener {
                override fun onSoftInputChanged(height: Int) {
                    // 屏幕底部与屏幕高度差
                    if (height > 100 && mKeyboardHeight != height) {
                        mKeyboardHeight = height
                    }
                    if (isBottomSubShow) {
                        // When the emoji panel was just opened, closing the keyboard reports
                        // height 0; returning here keeps the bottom area at the panel height.
                        return // 等待子视图打开
                    }
                    // Otherwise the bottom area follows the keyboard, down to 0 when it closes.
                    setBottomHeight(height)
                }
            })

        // 隐藏键盘表情等
        requireView().findViewById<RecyclerView>(R.id.listChat).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (isBottomSubShow) {
                    // Clears the panel flag before collapsing, so a later keyboard callback is not
                    // ignored.
                    hideBottomSub()
                    setBottomHeight(0)
                }
                KeyboardUtils.hideSoftInput(requireView().findViewById<EditText>(R.id.etMsg))
                // Returning false leaves the touch to the RecyclerView, so the list still scrolls.
                return false
            }
        })

        requireView().findViewById<EditText>(R.id.etMsg).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hideBottomSub()
            }
        })
        requireView().findViewById<EditText>(R.id.etMsg).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    hideBottomSub()
                }
            }

        requireView().findViewById<ImageView>(R.id.ivEmoji).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A second tap goes back from the emoji panel to the keyboard, and the keyboard
                // callback then sets the bottom height.
                if (isBottomSubShow) {
                    hideBottomSub()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // In multi-window mode on API 24+, the bottom area is collapsed here
                        // directly and not left to the keyboard callback.
                        if (mActivity.isInMultiWindowMode) {
                            setBottomHeight(0)
                        }
                    }
                    KeyboardUtils.showSoftInput(requireView().findViewById<EditText>(R.id.etMsg))
                } else {
                    val emojiView: View = requireView().findViewById<FrameLayout>(R.id.llEmoji)
                    // The flag must be set before the keyboard is hidden below, so the callback
                    // for height 0 returns early and does not undo this height.
                    showBottomSub(emojiView)
                    setBottomHeight(getBottomSubHeight()) // 动画过渡
                    KeyboardUtils.hideSoftInput(requireView().findViewById<EditText>(R.id.etMsg))
                }
            }
        })

        requireView().findViewById<TextView>(R.id.tvSend).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val msg = requireView().findViewById<EditText>(R.id.etMsg).text.toString().trim()
                // Nothing is sent before the live info has loaded, since the chat room id comes
                // from mLiveBean.
                if (!TextUtils.isEmpty(msg) && mLiveBean != null) {
                    val message = ChatRoomMessageBuilder.createChatRoomTextMessage(
                        mLiveBean?.roomInfo?.chatroomId,
                        msg
                    )
                    mViewModel.sendMsg(message)
                    // The message is echoed locally at the old size, e.g. 5 items gives position
                    // 5, no matter how the send turns out.
                    val lastPosition: Int = mChatAdapter.dataSource.size
                    mChatAdapter.dataSource.add(message)
                    mChatAdapter.notifyItemInserted(lastPosition)
                    requireView().findViewById<EditText>(R.id.etMsg).setText("")
                    scrollToBottom()
                }
            }
        })

        // This is called before the observers are added; LiveData still gives them its latest
        // value once they attach.
        mViewModel.getRoomInfo(mRoomId)

        mViewModel.liveInfoLiveData.observe(this@LiveInfoFragment, object : Observer<LiveInfoBean> {
            override fun onChanged(liveInfo: LiveInfoBean) {
                mLiveBean = liveInfo
                mPlayerFragment.updateLiveInfo(liveInfo)
                // 加入聊天室
                mViewModel.enterChatRoom(liveInfo.roomInfo.chatroomId, liveInfo.roomInfo.chatroomAddr)
            }
        })

        mViewModel.roomInfoLiveData.observe(this@LiveInfoFragment, object : Observer<ChatRoomInfo> {
            override fun onChanged(t: ChatRoomInfo) {
                mPlayerFragment.updateRoomInfo(t)
            }
        })

        mViewModel.msgLiveData.observe(this@LiveInfoFragment, object : Observer<List<ChatRoomMessage>> {
            override fun onChanged(cms: List<ChatRoomMessage>) {
                // Each batch goes after the existing items, e.g. 3 new on top of 10 fills 10 to
                // 12.
                val lastPosition: Int = mChatAdapter.dataSource.size
                mChatAdapter.dataSource.addAll(cms)
                mChatAdapter.notifyItemRangeInserted(lastPosition, cms.size)
                scrollToBottom()
            }
        })
    }

    private var mLiveBean: LiveInfoBean? = null

    // The keyboard listener that initData registers reads this view, so it goes with it.
    override fun onDestroyView() {
        super.onDestroyView()
        KeyboardUtils.unregisterSoftInputChangedListener(mActivity.window)
    }

    /**
     * Leaves the chat room only if the live info was loaded; returning false does not consume the
     * back press.
     */
    override fun onBackPressed(): Boolean {
        if (mLiveBean != null) {
            mViewModel.exitChatRoom(mLiveBean!!.roomInfo.chatroomId)
        }
        return false
    }

    private fun scrollToBottom() {
        // An empty list is skipped, since index -1 is not a valid position.
        if (mChatAdapter.dataSource.size > 0) {
            val lastPosition: Int = mChatAdapter.dataSource.size - 1
            requireView().findViewById<RecyclerView>(R.id.listChat)
                .post(object : Runnable {
                    override fun run() {
                        requireView().findViewById<RecyclerView>(R.id.listChat)
                            .scrollToPosition(lastPosition)
                    }
                })
        }
    }

    /** 设置 bottomView（键盘，表情，更多）的高度  */
    private fun setBottomHeight(height: Int) {
        if (mHeightAnimator != null) {
            // Cancelling stops the old animation from writing stale heights after the new one
            // starts.
            mHeightAnimator!!.cancel()
        }
        mHeightAnimator =
            ValueAnimator.ofInt(requireView().findViewById<FrameLayout>(R.id.llBottomParent).height, height)
        mHeightAnimator!!.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val params: ViewGroup.LayoutParams =
                    requireView().findViewById<FrameLayout>(R.id.llBottomParent).layoutParams
                params.height = (animation.animatedValue as Int)
                requireView().findViewById<FrameLayout>(R.id.llBottomParent).requestLayout()
            }
        })
        mHeightAnimator!!.duration = 160
        mHeightAnimator!!.start()
    }

    // 隐藏底部工作窗口
    private fun hideBottomSub() {
        // Only clears the flag; the panel views keep their visibility until showBottomSub changes
        // them.
        isBottomSubShow = false
    }

    /**
     * 显示底部窗口
     */
    private fun showBottomSub(emojiOrMore: View) {
        isBottomSubShow = true

        // Both panels are hidden first, so only the one passed in is visible.
        requireView().findViewById<FrameLayout>(R.id.llEmoji).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.llMore).visibility = View.GONE
        emojiOrMore.visibility = View.VISIBLE
    }

    // 获取底部高度
    private fun getBottomSubHeight(): Int {
        // 上一次键盘的高度
        val formerKeyBoardHeight = mKeyboardHeight
        // 设置 emoji，更多的高度
        val bottomHeightMin = ConvertUtils.dp2px(150f)
        // 不超过窗口高度的一半
        val bottomHeightMax = (mRootView!!.height - ConvertUtils.dp2px(100f)) / 2
        // Clamps the last keyboard height to [150 dp, (root height − 100 dp) / 2]. At density 3
        // with a 2000 px root the range is 450 to 850, so the default 834 stays 834 and a 900
        // keyboard gives 850.
        var height = formerKeyBoardHeight
        height = if (height < bottomHeightMin) bottomHeightMin else height
        // The maximum is applied last, so on a very short root it wins even when it is below the
        // 150 dp minimum.
        height = if (height > bottomHeightMax) bottomHeightMax else height
        return height
    }
}
