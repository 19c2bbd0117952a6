package com.jalnoza.doujin.util.nim

import android.content.Context
import android.content.res.Resources
import android.media.MediaPlayer
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import java.io.File
import kotlin.math.atan
import kotlin.math.min

object NimCommonUtil {

    /**
     * "mm:ss", or "hh:mm:ss" from one hour up; 0 or less gives "00:00", over 99 hours "99:59:59".
     */
    fun secToTime(sec: Int): String {
        if (sec <= 0) return "00:00"
        val minute = sec / 60
        // Under one hour: 59 gives "00:59", and 3599 gives "59:59".
        if (minute < 60) return two(minute) + ":" + two(sec % 60)
        val hour = minute / 60
        // 100 hours is 360000 seconds, and anything at or above that is capped. 3600 gives
        // "01:00:00".
        if (hour > 99) return "99:59:59"
        return two(hour) + ":" + two(minute % 60) + ":" + two(sec % 60)
    }

    private fun two(n: Int) = n.toString().padStart(2, '0')

    /**
     * True when the touch has left the view: beyond its left or right edge, or more than 40 px
     * above its top.
     */
    fun isCancelled(v: View, event: MotionEvent): Boolean {
        val location = IntArray(2)
        // Screen coordinates, so they compare with rawX and rawY rather than with the
        // view-relative x and y.
        v.getLocationOnScreen(location)
        return event.rawX < location[0] || event.rawX > location[0] + v.width || event.rawY < location[1] - 40
    }

    /**
     * A player opened on the file, or null when it cannot be opened.
     */
    fun getVideoMediaPlayer(context: Context, file: File): MediaPlayer? =
        MediaPlayer.create(context, Uri.fromFile(file))

    /**
     * Milliseconds rounded half up to seconds, at least 1.
     */
    fun getSecondsByMilliseconds(milliseconds: Long): Long {
        val seconds = Math.round(milliseconds / 1000.0)
        // Half a second rounds up: 1499 gives 1, 1500 gives 2. Anything under 500 ms rounds to 0
        // and is reported as 1.
        return if (seconds == 0L) 1 else seconds
    }

    /**
     * Bubble width for an audio message: from 0.1875 to 0.6 of the screen's smaller side, growing
     * along an arctangent curve of the seconds; maxTime seconds and above give the widest.
     */
    fun calculateBubbleWidth(seconds: Long, maxTime: Int): Int {
        // The system display metrics, so no Context is needed.
        val metrics = Resources.getSystem().displayMetrics
        val screenMin = min(metrics.widthPixels, metrics.heightPixels)
        val maxWidth = (0.6 * screenMin).toInt()
        val minWidth = (0.1875 * screenMin).toInt()
        // Example: with the smaller side 1080, min is 202 and max is 648. At 10 s, atan(1) = π/4
        // gives half the span, 202 + 223 = 425.
        val width = when {
            seconds <= 0 -> minWidth
            seconds > maxTime -> maxWidth
            else -> (minWidth + (maxWidth - minWidth) * (2 / Math.PI) * atan(seconds / 10.0)).toInt()
        }
        // Keeps the result within the bounds after the truncation to Int.
        return width.coerceIn(minWidth, maxWidth)
    }
}
