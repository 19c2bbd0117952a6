/*
 * Shows a live stream in a child player fragment, with a control overlay on top, and switches
 * between a half-screen portrait layout and a full-screen landscape layout. initData puts a
 * NimPlayerFragment into llFragment and then wires up the click, touch, sensor and player
 * callbacks. onResume and onPause start and stop playback. Both device rotation and the size
 * button end in updateFullScreen, which sets the activity's requested orientation, resizes the
 * header views and tells the OnPlayerListener. updateControlShow shows the controls, hides them
 * again after five seconds, and toggles the status and navigation bars. The host supplies stream
 * data through updateLiveInfo and updateRoomInfo.
 */
package com.jalnoza.doujin.modules.live

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.lib.base.util.GlideUtil
import com.lib.base.util.ShareUtil
import com.lib.base.util.TaskUtil
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.entity.LiveInfoBean
import com.jalnoza.doujin.modules.comm.NimPlayerFragment
import com.jalnoza.doujin.util.IVideoPlayer
import kotlinx.android.synthetic.main.fragment_live_player.*

class LivePlayerFragment : AppFragment<AppViewModel>() {

    // Called on each updateFullScreen run with the new mode, so the host can adjust its own
    // layout.
    interface OnPlayerListener {
        fun onScreenSize(isFullScreen: Boolean)
    }

    private var mLiveBean: LiveInfoBean? = null
    private var mPlayerListener: OnPlayerListener? = null

    // Pending five-second auto-hide of the controls; it is cancelled and replaced on every show,
    // so the countdown restarts.
    private var mControlCancel: TaskUtil.TaskCancel? = null
    // Pending delayed screen switch from the sensor; cancelling it before scheduling another means
    // only the latest rotation takes effect.
    internal var mFullCancel: TaskUtil.TaskCancel? = null

    private lateinit var mVideoPlayer: IVideoPlayer

    private var mOrientationEventListener: OrientationEventListener? = null
    // Orientation the phone was in at the last size-button press, or the first sensor reading;
    // while sensor switching is off, a return to this orientation is ignored.
    internal var mSizeClickOrientation : Int? = null
    internal var isOrientationEnable = false
    // Last landscape direction the sensor saw, used by the size button; it stays null until a
    // landscape reading arrives.
    internal var mLandscapeOrientation: Int? = null
    // Last classified sensor orientation, which starts as portrait.
    internal var mPhoneOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    internal var isFullScreen = false

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_live_player, container, false)
    }

    override fun initData() {
        val videoPlayer = NimPlayerFragment()
        mVideoPlayer = videoPlayer
        // mVideoPlayer is assigned before initPlayerEvent, because that method calls
        // setOnPlayerListener on this lateinit.
        childFragmentManager.beginTransaction().replace(R.id.llFragment, videoPlayer).commit()
        initPlayerEvent()
    }

    override fun onResume() {
        super.onResume()
        updateControlShow(true)
        startPlay()
    }

    override fun onPause() {
        super.onPause()
        stopPlay()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops sensor callbacks, which would otherwise keep scheduling orientation requests.
        mOrientationEventListener?.disable()
    }

    private fun initPlayerEvent() {
        ivBack.setOnClickListener {
            onBackPressed()
        }
        ivShare.setOnClickListener {
            mLiveBean?.let {
                ShareUtil.share(mActivity, "", it.roomInfo.shareUrl)
                ShareUtil.copy(mActivity, it.roomInfo.shareUrl)
            }
            updateControlShow(true)
        }
        ivPlay.setOnClickListener {
            if (isPlay())
                stopPlay()
            else
                startPlay()
            updateControlShow(true)
        }

        ivSize.setOnClickListener {
            // A manual size change turns off sensor switching and records the current pose, so the
            // user's choice stands until the phone is turned to a different position.
            isOrientationEnable = false
            mSizeClickOrientation = mPhoneOrientation
            if(isFullScreen){
                updateFullScreen(false, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }else {
                KeyboardUtils.hideSoftInput(mActivity)
                // Runs 100 ms after the keyboard is hidden and uses the last sensed landscape
                // direction, or normal landscape if none was seen.
                TaskUtil.runOnUI({
                    updateFullScreen(true, mLandscapeOrientation ?: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                }, 100)
            }
        }

        mOrientationEventListener = object : OrientationEventListener(mActivity) {
            override fun onOrientationChanged(orientation: Int) {
                // Sorts angles into bands: 340–360, 0–20 and 160–200 are portrait; 250–290 is
                // landscape; 70–110 is reverse landscape. Other angles, such as 45 or the unknown
                // value -1, give null and are ignored. For example, 95 gives reverse landscape and
                // also stores it in mLandscapeOrientation.
                var mTempOrientation = if (orientation in 340..360 || orientation in 0..20 || orientation in 160..200) {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    if (orientation in 250..290) {
                        mLandscapeOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    } else {
                        if (orientation in 70..110) {
                            mLandscapeOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        } else {
                            null
                        }
                    }
                }

                if (mSizeClickOrientation == null)
                    mSizeClickOrientation = mTempOrientation

                // Only a classified change from the previous reading goes on.
                if (mTempOrientation == null || mPhoneOrientation == mTempOrientation) {
                    return
                } else {
                    mPhoneOrientation = mTempOrientation
                    // Example: tapping size in portrait records portrait and goes full screen.
                    // Turning the phone to landscape differs from the recorded pose, so sensor
                    // switching turns back on. A later turn to portrait then leaves full screen.
                    if(!isOrientationEnable){
                        if (mSizeClickOrientation == mPhoneOrientation)
                            return
                        isOrientationEnable = true
                    }
                    // Nothing is scheduled when the activity already requests this orientation.
                    // Otherwise a 300 ms delay lets a quick further turn cancel and replace the
                    // switch. Portrait means half screen.
                    if (mActivity.requestedOrientation != mPhoneOrientation) {
                        KeyboardUtils.hideSoftInput(mActivity)
                        mFullCancel?.cancel()
                        mFullCancel = TaskUtil.runOnUI({
                            updateFullScreen(
                                mPhoneOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                                mPhoneOrientation
                            )
                        }, 300)
                        // Ties the pending switch to this fragment's lifecycle.
                        mFullCancel?.bindLifecycle(this@LivePlayerFragment)
                    }
                }
            }
        }
        mOrientationEventListener?.enable()

        mVideoPlayer.setOnPlayerListener(object : IVideoPlayer.OnPlayerListener {
            override fun onLoading(isLoading: Boolean) {
                if (isLoading) {
                    vLoading.visibility = View.VISIBLE
                    ivPlay.visibility = View.GONE
                } else {
                    vLoading.visibility = View.GONE
                    // When loading ends, the play button matches the control bar: it shows only if
                    // the controls are showing.
                    ivPlay.visibility = llControl.visibility
                }
            }

            override fun onPlayEnd() {
                // At the end of the stream, playback stops and the icon goes back to start.
                stopPlay()
            }
        })

        mRootView.setOnClickListener {
            // Tapping the video area toggles the controls.
            updateControlShow(llControl.visibility != View.VISIBLE)
        }
        // Returns false, so the touch still reaches the click listener above.
        mRootView.setOnTouchListener { _, _ ->
            KeyboardUtils.hideSoftInput(mActivity)
            false
        }

    }

    internal fun updateFullScreen(isFullScreen: Boolean, orientation: Int) {
        // Cancels any queued sensor switch, so a button press and a pending rotation don't both
        // apply.
        mFullCancel?.cancel()
        this.isFullScreen = isFullScreen
        mActivity.requestedOrientation = orientation
        if (this.isFullScreen) {
            ivSize.setImageResource(R.drawable.live_player_smaller)
            v_statusBar.visibility = View.VISIBLE
            ivLiveImage.layoutParams.width = ConvertUtils.dp2px(30f)
            ivLiveImage.layoutParams.height = ConvertUtils.dp2px(30f)
            ivLiveNum.layoutParams.width = ConvertUtils.dp2px(12f)
            ivLiveNum.layoutParams.height = ConvertUtils.dp2px(12f)
            tvLiveName.textSize = 14f
            tvLiveNum.textSize = 14f
            // The navigation bar is translucent only in full screen.
            mActivity.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        } else {
            ivSize.setImageResource(R.drawable.live_player_bigger)
            v_statusBar.visibility = View.GONE
            ivLiveImage.layoutParams.width = ConvertUtils.dp2px(23f)
            ivLiveImage.layoutParams.height = ConvertUtils.dp2px(23f)
            ivLiveNum.layoutParams.width = ConvertUtils.dp2px(8f)
            ivLiveNum.layoutParams.height = ConvertUtils.dp2px(8f)
            tvLiveName.textSize = 11f
            tvLiveNum.textSize = 11f
            mActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        }

        mPlayerListener?.onScreenSize(this.isFullScreen)
        // Shows the controls again, which resizes the bar spacers and rows for the new mode.
        updateControlShow(true)
    }

    private fun updateControlShow(isControlShow: Boolean) {
        if (isControlShow) {
            llControl.visibility = View.VISIBLE
            // The play button is hidden while the loading view is up.
            ivPlay.visibility =
                if (vLoading.visibility == View.GONE) View.VISIBLE else View.GONE
            mControlCancel?.cancel()
            mControlCancel = TaskUtil.runOnUI({
                // 5s 后，隐藏控制栏
                if (llControl != null) {
                    updateControlShow(false)
                }
            }, 5000)?.apply {
                bindLifecycle(this@LivePlayerFragment)
            }

            if (isFullScreen) {
                // 屏幕全屏显示
                // 状态栏高度单独设置
                if (mActivity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    vBarLeft.layoutParams.width = BarUtils.getStatusBarHeight()
                    vBarRight.layoutParams.width = BarUtils.getNavBarHeight()
                } else {
                    vBarLeft.layoutParams.width = BarUtils.getNavBarHeight()
                    vBarRight.layoutParams.width = BarUtils.getStatusBarHeight()
                }
                llControlTop.layoutParams.height =  ConvertUtils.dp2px(45f)
                llControlBottom.layoutParams.height = ConvertUtils.dp2px(45f)
            } else {
                // 屏幕半屏显示
                // 状态栏高度为0
                vBarLeft.layoutParams.width = 0
                vBarRight.layoutParams.width = 0
                llControlTop.layoutParams.height = ConvertUtils.dp2px(35f)
                llControlBottom.layoutParams.height = ConvertUtils.dp2px(35f)
            }
        } else {
            llControl.visibility = View.GONE
            ivPlay.visibility = View.GONE
        }

        // Bars are hidden only when the controls are hidden in full screen; half screen always
        // keeps the status bar.
        val showStatusBar = isControlShow || !isFullScreen
        BarUtils.setStatusBarVisibility(mActivity, showStatusBar)
        val decorView = mActivity.window.decorView
        if(showStatusBar){
            // Clears the hide-navigation and immersive flags; the other branch sets all three.
            decorView.systemUiVisibility = decorView.systemUiVisibility and
                    (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY).inv()
        }else{
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onBackPressed(): Boolean {
        // In full screen, back acts like the size button and returns to portrait; otherwise it
        // closes the activity.
        if (isFullScreen)
            ivSize.callOnClick()
        else
            mActivity.finish()
        return true
    }

    private fun isPlay(): Boolean {
        return mVideoPlayer.isPlay()
    }

    // onResume and the play button pass no URL; updateLiveInfo passes the stream's pull URL.
    private fun startPlay(url: String = "") {
        // Uses a safe call because onResume can run this before or without the view.
        ivPlay?.setImageResource(R.drawable.live_player_stop)
        mVideoPlayer.startPlay(url)
    }

    private fun stopPlay() {
        ivPlay.setImageResource(R.drawable.live_player_start)
        mVideoPlayer.stopPlay()
    }

    fun updateLiveInfo(liveInfo: LiveInfoBean) {
        mLiveBean = liveInfo
        // Stores the bean first, so sharing can use its shareUrl, then starts the stream.
        startPlay(liveInfo.roomInfo.httpPullUrl)
        GlideUtil.loadCircleImage(ivLiveImage, liveInfo.roomInfo.image)
        tvLiveName.text = liveInfo.roomInfo.name
    }

    fun updateRoomInfo(chatRoomInfo: ChatRoomInfo) {
        // Shows the chat room's online user count.
        tvLiveNum.text = chatRoomInfo.onlineUserCount.toString()
    }

    fun setOnPlayerListener(listener: OnPlayerListener) {
        mPlayerListener = listener
    }

    override fun initViewModel(): AppViewModel? {
        // Needs no view model.
        return null
    }

    companion object {
        fun newInstance(): LivePlayerFragment {
            return LivePlayerFragment()
        }
    }
}
