/*
 * Touch paging stays off until setCanSwipe(true). While it is off, both touch hooks return false,
 * so the pager neither intercepts nor consumes touches and they reach its children.
 */
package com.jalnoza.doujin.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class NoSwipeViewPager(context: Context, attributeSet: AttributeSet?) :
    ViewPager(context, attributeSet) {

    private var canSwipe = false

    fun setCanSwipe(canSwipe: Boolean) {
        this.canSwipe = canSwipe
    }

   override fun onTouchEvent(ev: MotionEvent): Boolean {
        return canSwipe && super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return canSwipe && super.onInterceptTouchEvent(ev)
    }
}
