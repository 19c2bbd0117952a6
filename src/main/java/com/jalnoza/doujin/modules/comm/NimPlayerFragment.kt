/*
 * Plays a stream URL with the NetEase live player into a TextureView and reports loading and end
 * of play through the IVideoPlayer listener. startPlay only records the URL and the play flag
 * until the view's SurfaceTexture is available. The surface callback then calls startPlay again,
 * which builds a fresh player, wires its listeners and prepares it asynchronously. The onPrepared
 * listener calls start only if mIsPlay is still true, so a stopPlay made during preparation keeps
 * that listener from starting playback.
 */
package com.jalnoza.doujin.modules.comm

import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup

import com.blankj.utilcode.util.LogUtils
import com.lib.base.app.BaseFragment
import com.netease.neliveplayer.sdk.NELivePlayer
import com.netease.neliveplayer.sdk.model.NEAutoRetryConfig
import com.netease.neliveplayer.sdk.model.NEDataSourceConfig
import com.netease.neliveplayer.sdk.model.NESDKConfig
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.util.IVideoPlayer
import com.jalnoza.doujin.widget.NimTextureView

class NimPlayerFragment : BaseFragment<AppViewModel>(), IVideoPlayer {

    companion object {
        fun newInstance() = NimPlayerFragment()
    }

    /**
     * Assigned only inside startPlay, once a surface exists; until then it is uninitialized, which
     * is why onDestroy and stopPlay check isInitialized first.
     */
    private lateinit var mNimPlayer: NELivePlayer
    private var mPlayerListener: IVideoPlayer.OnPlayerListener? = null

    private val isDebug = true
    private fun debug(info: String) {
        if (isDebug) {
            LogUtils.e("NimPlayer: $info")
        }
    }

    /**
     * Holds the last non-empty URL given to startPlay, so after startPlay("a") a later
     * startPlay(null) rebuilds the player for "a".
     */
    private var mUrl: String? = ""
    private var mSurface: Surface? = null
    /**
     * Starts true so the first surface callback plays mUrl straight away; stopPlay clears it, and
     * both the surface and prepared callbacks check it.
     */
    private var mIsPlay = true
    private val isResetWhenStop = true

    override fun initViewModel(): AppViewModel? = null

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_nim_player, container, false)
    }

    override fun initData() {
        initPlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!this::mNimPlayer.isInitialized) return
        mNimPlayer.setSurface(null)
        mNimPlayer.release()
    }

    private fun initPlayer() {
        // Playback waits on this listener: the Surface wrapping the texture is created here and
        // handed to the player in startPlay.
        requireView().findViewById<NimTextureView>(R.id.playerView).let {
            it.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    mSurface = Surface(surface)
                    // Carries out a play request made before the surface existed, or replays mUrl
                    // after the texture was recreated.
                    if (mIsPlay) {
                        startPlay(mUrl)
                    }
                }

                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

                }

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    // The player is detached first so it stops drawing to it; the Surface is
                    // released here and returning true lets the TextureView release the
                    // SurfaceTexture. A new texture brings a new Surface.
                    mNimPlayer.setSurface(null)
                    mSurface?.release()
                    mSurface = null
                    return true
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

                }
            }
        }
    }

    private fun initPlayerEvent() {
        mNimPlayer.let {

            // 缓存重试打开
            val config = NEAutoRetryConfig()
            config.count = -1
            config.delayDefault = 3000
            // Each retry is reported to the listener as loading again.
            config.retryListener = NEAutoRetryConfig.OnRetryListener { what, extra ->
                debug("onRetry: what:$what extra:$extra")
                mPlayerListener?.onLoading(true)
            }
            it.setAutoRetryConfig(config)

            it.setOnPreparedListener {
                debug("onPrepared")
                mPlayerListener?.onLoading(false)
                // startPlay turns autoplay off, so this is where a new player is started; it is
                // skipped if stopPlay ran meanwhile.
                if (mIsPlay) {
                    mNimPlayer.start()
                }
            }

            it.setOnBufferingUpdateListener { player, percent ->
                debug("onBufferingUpdate: $percent")
            }

            it.setOnCompletionListener {
                debug("onCompletion")

                mPlayerListener?.onPlayEnd()
            }

            // 701: 缓冲开始, 702: 缓冲结束
            it.setOnInfoListener { player, what, extra ->
                debug("onInfo: what:$what extra:$extra")
                when (what) {
                    701 ->
                        mPlayerListener?.onLoading(true)
                    702 ->
                        mPlayerListener?.onLoading(false)
                }
                false
            }

            it.setOnErrorListener { player, what, extra ->
                debug("onError: what:$what extra:$extra")
                false
            }

            it.setOnVideoSizeChangedListener { player, width, height, sar_num, sar_den ->
                debug("onVideoSizeChanged: width:$width height:$height sar_num:$sar_num sar_den:$sar_den")
                var changed = false
                if (width > 0 && height > 0) {
                    changed = requireView().findViewById<NimTextureView>(R.id.playerView).setVideoSize(width, height)
                }
                if (sar_num > 0 && sar_den > 0) {
                    // The aspect-ratio setter sits before the || so it runs even when the size
                    // already reported a change.
                    changed = requireView().findViewById<NimTextureView>(R.id.playerView).setVideoSampleAspectRatio(sar_num, sar_den) || changed
                }
                // A relayout is requested only when either setter returned true.
                if (changed) {
                    requireView().findViewById<NimTextureView>(R.id.playerView).requestLayout()
                }

            }
        }

    }

    override fun isPlay() = mIsPlay
    override fun startPlay(url: String?) {
        mIsPlay = true
        // A null or empty URL keeps the previous one, so callers can restart without repeating it.
        if (!url.isNullOrEmpty()) {
            mUrl = url
        }

        // Without a surface the request is only recorded; onSurfaceTextureAvailable calls back
        // here once one exists.
        if (mSurface == null) return
        if (!isResetWhenStop && url.isNullOrEmpty()) {
            if (this::mNimPlayer.isInitialized) {
                mNimPlayer.start()
            }
            return
        }

        // 初始化
        val sdkConfig = NESDKConfig()
        // The SDK init runs on every rebuild, before a player is created.
        NELivePlayer.init(mActivity.applicationContext, sdkConfig)
        // The player this replaces is released, so only one plays.
        if (this::mNimPlayer.isInitialized) mNimPlayer.release()
        mNimPlayer = NELivePlayer.create()

        // 初始化设置
        // 缓冲策略
        mNimPlayer.setBufferStrategy(1)
        // 硬件解码
        mNimPlayer.setHardwareDecoder(false)
        // 渲染View
        mNimPlayer.setSurface(mSurface)

        // 事件
        initPlayerEvent()

        // 媒体源
        val dataSource = NEDataSourceConfig()
        mNimPlayer.setDataSource(mUrl, dataSource)
        // With autoplay off, the onPrepared listener decides through mIsPlay whether to start.
        mNimPlayer.setShouldAutoplay(false)
        mNimPlayer.prepareAsync()
    }

    override fun stopPlay() {
        mIsPlay = false
        // Before the first surface there is no player yet.
        if (!this::mNimPlayer.isInitialized) return
        // isResetWhenStop is true, so stopping resets the player; the next startPlay builds a new
        // one from mUrl.
        if (isResetWhenStop) {
            mNimPlayer.reset()
        } else {
            mNimPlayer.pause()
        }
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    override fun setOnPlayerListener(listener: IVideoPlayer.OnPlayerListener) {
        mPlayerListener = listener
    }
}
