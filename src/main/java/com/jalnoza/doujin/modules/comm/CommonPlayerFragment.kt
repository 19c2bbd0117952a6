/*
 * Plays a video full screen from a url passed in the fragment arguments. Playback itself is handed
 * to an ExoPlayerFragment that is embedded as a child and used only through IVideoPlayer. initData
 * reads the url, attaches the child, wires the click and player callbacks, then starts playing.
 * Every toggle goes through startPlay and stopPlay, so the play icon and the player stay in step.
 */
package com.jalnoza.doujin.modules.comm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.lib.base.nav.FragmentParams
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.util.IVideoPlayer
import kotlinx.android.synthetic.main.fragment_common_player.*

/**
 * 播放页面
 */
class CommonPlayerFragment : AppFragment<AppViewModel>() {

    override fun initViewModel(): AppViewModel ? = null

    private lateinit var mVideoPlayer : IVideoPlayer

    companion object {
        /**
         * Stores the url under "KEY_STRING", the key initData reads back.
         */
        fun newInstance(params: FragmentParams<String>): CommonPlayerFragment {
            val bundle = Bundle()
            bundle.putString("KEY_STRING", params.params)
            val fragment = CommonPlayerFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_common_player, container, false)
    }

    override fun initData() {
        BarUtils.setStatusBarLightMode(mActivity, false)
        val playUrl = arguments?.getString("KEY_STRING")

        mVideoPlayer = ExoPlayerFragment()
        // commit() is asynchronous, so the child's player does not exist yet when startPlay runs
        // below; ExoPlayerFragment keeps the url and plays it in its own initPlayer.
        childFragmentManager.beginTransaction().replace(R.id.llFragment, mVideoPlayer as ExoPlayerFragment).commit()

        initPlayerEvent()
        startPlay(playUrl)
    }

    override fun onPause() {
        super.onPause()
        // Resuming does not restart playback; the user must tap again.
        stopPlay()
    }

    private fun initPlayerEvent() {
        ivBack.setOnClickListener { mActivity.finish() }
        ivPlay.setOnClickListener {
            if(isPlay()) stopPlay() else startPlay()
        }

        mVideoPlayer.setOnPlayerListener(object : IVideoPlayer.OnPlayerListener {
            override fun onLoading(isLoading: Boolean) {
                if(isLoading) {
                    vLoading.visibility = View.VISIBLE
                    ivPlay.visibility = View.GONE
                }else {
                    vLoading.visibility = View.GONE
                    // Copies llControl's visibility, so the play button reappears only while the
                    // control bar is visible.
                    ivPlay.visibility = llControl.visibility
                }
            }

            override fun onPlayEnd() {
                // A later tap replays from the start, because ExoPlayerFragment.startPlay seeks to
                // zero once the player has ended.
                stopPlay()
            }
        })

        mRootView.setOnClickListener {
            if(isPlay()) stopPlay() else startPlay()
        }

        mRootView.setOnTouchListener { v, event ->
            KeyboardUtils.hideSoftInput(mActivity)
            // Returning false leaves the touch unconsumed, so the root click listener still fires.
            false
        }
    }

    private fun isPlay() : Boolean {
        return mVideoPlayer.isPlay()
    }

    // The empty default makes the player keep its current source and only set playWhenReady.
    private fun startPlay(url: String? = "") {
        ivPlay?.setImageDrawable(null)
        mVideoPlayer.startPlay(url)
    }

    private fun stopPlay() {
        ivPlay.setImageResource(R.drawable.live_player_start)
        mVideoPlayer.stopPlay()
    }
}
