/*
 * A Scroller that ignores the duration it is given and derives its own from the horizontal
 * distance. The companion helper swaps it into a ViewPager's private mScroller field by
 * reflection, so that pager's page changes scroll at this pace.
 */
package com.jalnoza.doujin.util

import android.content.Context
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.util.ScreenUtils
import java.lang.reflect.Field

class FixedSpeedScroller(context: Context, interpolator: Interpolator) :
    Scroller(context, interpolator) {

    /**
     * Milliseconds for a scroll one app-screen width long.
     */
    var scrollDuration = 1500

    /**
     * Duration is scrollDuration × |dx| / screen width, so shorter scrolls finish sooner; e.g.
     * 1500 × 540 / 1080 = 750 ms. Integer division truncates, and dx 0 gives 0.
     */
    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        super.startScroll(
            startX,
            startY,
            dx,
            dy,
            scrollDuration * Math.abs(dx) / ScreenUtils.getAppScreenWidth()
        )
    }

    /**
     * Same scaling for the overload that would otherwise use the default duration.
     */
    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
        super.startScroll(
            startX,
            startY,
            dx,
            dy,
            scrollDuration * Math.abs(dx) / ScreenUtils.getAppScreenWidth()
        )
    }

    companion object {
        fun controlViewPagerSpeed(
            context: Context,
            viewpager: ViewPager,
            duration: Int
        ) {
            // If the field lookup or the assignment fails, the error is printed and the pager
            // keeps its own scroller.
            try {
                val mScroller: Field = ViewPager::class.java.getDeclaredField("mScroller")
                mScroller.isAccessible = true
                val scroller = FixedSpeedScroller(
                    context,
                    LinearInterpolator()
                )
                scroller.scrollDuration = duration
                mScroller.set(viewpager, scroller)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }
}
