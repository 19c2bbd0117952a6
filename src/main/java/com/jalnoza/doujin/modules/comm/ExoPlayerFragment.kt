/*
 * Implements IVideoPlayer on an ExoPlayer instance that this fragment builds in initData and
 * releases in onDestroy. The host may call startPlay, stopPlay and setOnPlayerListener before this
 * fragment's view exists. In that case mUrl and mIsPlay remember the request, and initPlayer
 * replays it once the player is built. Player state changes are turned into onLoading and
 * onPlayEnd callbacks on the listener.
 */
package com.jalnoza.doujin.modules.comm

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.lib.base.app.BaseFragment
import com.lib.base.http.Http
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.util.IVideoPlayer
import kotlinx.android.synthetic.main.fragment_exo_player.*

/**
 * 播放页面
 */
class ExoPlayerFragment : BaseFragment<AppViewModel>(), IVideoPlayer {

    override fun initViewModel(): AppViewModel ? = null

    private lateinit var mExoPlayer: SimpleExoPlayer
    private var mPlayerListener : IVideoPlayer.OnPlayerListener ? = null
    private var mUrl : String ? = ""
    // Starts true, so a fragment that was never stopped begins playing as soon as initPlayer runs.
    private var mIsPlay = true

    companion object {
        fun newInstance(): ExoPlayerFragment {
            return ExoPlayerFragment()
        }
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_exo_player, container, false)
    }

    override fun initData() {
        initPlayer()
        initPlayerEvent()
    }

    override fun onResume() {
        super.onResume()
        playerView.onResume()
    }

    override fun onPause() {
        super.onPause()
        playerView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        playerView?.run {
            overlayFrameLayout?.removeAllViews()
        }
        mExoPlayer.release()
    }

    private fun initPlayer() {
        mExoPlayer = SimpleExoPlayer.Builder(mActivity).build()
        playerView.player = mExoPlayer
        // Hides ExoPlayer's built-in controls; the host supplies its own play button.
        playerView.useController = false
        if(mIsPlay) startPlay(mUrl)
    }

    private fun initPlayerEvent() {
        mExoPlayer.addListener(object : Player.EventListener{
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    // IDLE counts as loading, so the listener sees onLoading(true) before any
                    // source is prepared.
                    Player.STATE_IDLE, Player.STATE_BUFFERING -> {
                        mPlayerListener?.onLoading(true)
                    }else -> {
                        mPlayerListener?.onLoading(false)
                    }
                }
                // The position check skips an ENDED state reported at position zero.
                if (playbackState == Player.STATE_ENDED && mExoPlayer.currentPosition != 0L) {
                    mPlayerListener?.onPlayEnd()
                }
            }
        })
    }

    override fun isPlay() : Boolean {
        return mIsPlay
    }

    override fun startPlay(url: String?) {
        mIsPlay = true
        // A null or empty url keeps the previous mUrl, so startPlay with no url resumes the
        // current source.
        if(!url.isNullOrEmpty()) mUrl = url
        // The player may not be created yet; the url is kept and played in initPlayer
        if (::mExoPlayer.isInitialized) mExoPlayer.let {
            // After the end, seeking to zero makes resuming replay from the start.
            if (it.playbackState == Player.STATE_ENDED) {
                if (it.currentPosition != 0L) {
                    it.seekTo(0)
                }
            }
            it.playWhenReady = true

            // Only a non-empty argument prepares a fresh source. The call from initPlayer passes
            // the stored mUrl, so a url requested early is prepared then.
            if(!url.isNullOrEmpty()) {
                val dataSourceFactory = DefaultDataSourceFactory(mActivity, Util.getUserAgent(mActivity, "Cat"))
                val videoSource = ProgressiveMediaSource
                    .Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(Http.baseAppUrl(url)))
                it.prepare(videoSource)
            }
        }
    }

    override fun stopPlay() {
        mIsPlay = false
        // Before initPlayer there is no player yet; mIsPlay keeps initPlayer from starting one.
        if (::mExoPlayer.isInitialized) mExoPlayer.playWhenReady = false
    }

    override fun setOnPlayerListener(listener : IVideoPlayer.OnPlayerListener ) {
        mPlayerListener = listener
    }
}
