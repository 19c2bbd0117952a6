/*
 * Contract for a video player that starts from a url, stops, reports whether it is playing and
 * notifies a listener about loading state and the end of playback.
 */
package com.jalnoza.doujin.util

interface IVideoPlayer {
    fun startPlay(url: String? = "")
    fun stopPlay()
    fun isPlay(): Boolean
    fun setOnPlayerListener(listener: OnPlayerListener)

    public interface OnPlayerListener {
        fun onLoading(isLoading: Boolean)
        fun onPlayEnd()
    }
}
