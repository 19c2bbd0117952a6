/*
 * Sizes itself to the largest box with the video's display aspect ratio that fits inside the
 * measured space. Callers store the video's pixel size and sample aspect ratio through the two
 * setters, and onMeasure reads them. Until a positive video size is known, it falls back to normal
 * measuring.
 */
package com.jalnoza.doujin.widget

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

class NimTextureView : TextureView {

    private var mVideoWidth: Int = 0
    private var mVideoHeight: Int = 0
    private var mVideoSarNum: Int = 0
    private var mVideoSarDen: Int = 0
    private var mMeasuredWidth: Int = 0
    private var mMeasuredHeight: Int = 0

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?) : super(context)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (doMeasure(widthMeasureSpec, heightMeasureSpec)) {
            setMeasuredDimension(mMeasuredWidth, mMeasuredHeight)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * Returns true only when the size changed. It does not request a layout itself, so a new size
     * applies on the next measure pass.
     */
    fun setVideoSize(width: Int, height: Int): Boolean {
        return if (mVideoWidth != width || mVideoHeight != height) {
            mVideoWidth = width
            mVideoHeight = height
            true
        } else false
    }

    fun setVideoSampleAspectRatio(num: Int, den: Int): Boolean {
        return if (mVideoSarNum != num || mVideoSarDen != den) {
            mVideoSarNum = num
            mVideoSarDen = den
            true
        } else false
    }

    private fun doMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int): Boolean {
        if (mVideoWidth <= 0 || mVideoHeight <= 0) {
            mMeasuredWidth = 0
            mMeasuredHeight = 0
            return false
        }
        var widthSize = MeasureSpec.getSize(widthMeasureSpec)
        var heightSize = MeasureSpec.getSize(heightMeasureSpec)
        // The spec mode is not read, so the raw sizes are used. A zero height gives an infinite or
        // NaN ratio, the else branch runs, and the width becomes 0.
        val viewRatio: Float = widthSize.toFloat() / heightSize.toFloat()
        var videoRatio: Float = mVideoWidth.toFloat() / mVideoHeight.toFloat()
        if (mVideoSarNum > 0 && mVideoSarDen > 0) {
            // A sample aspect ratio stretches the pixels. For example, 720x576 with 16/15 gives
            // 1.25*16/15 = 1.333.
            videoRatio = videoRatio * mVideoSarNum / mVideoSarDen
        }
        // Example: a 1080x1920 space and a 1920x1080 video give 1.778 > 0.5625, so the width stays
        // 1080 and the height becomes 607.
        if (videoRatio > viewRatio) {
            heightSize = (widthSize / videoRatio).toInt()
        } else {
            widthSize = (heightSize * videoRatio).toInt()
        }
        mMeasuredWidth = widthSize
        mMeasuredHeight = heightSize
        return true
    }
}
