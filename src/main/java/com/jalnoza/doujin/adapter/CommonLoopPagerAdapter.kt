package com.jalnoza.doujin.adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Endless pager: the count is Int.MAX_VALUE, and the listener builds the page for each position
 * (callers map it back with position % size).
 */
class CommonLoopPagerAdapter(private val mListener: OnCreateViewListener) : PagerAdapter() {

    interface OnCreateViewListener {
        fun onCreateView(position: Int): View
    }

    /**
     * Pages are never exhausted, so getItemPosition and data changes do not apply here.
     */
    override fun getCount() = Int.MAX_VALUE

    /**
     * The page object is the view itself.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The raw position, up to Int.MAX_VALUE - 1, is passed on. The listener must reduce it.
        val view = mListener.onCreateView(position)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
