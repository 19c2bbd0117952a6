/*
 * Renders a row of news category tabs with one selected position. mSelectPosition holds that
 * position, and onBindViewHolder marks the tab text as selected when its position matches. A tap
 * moves the selection through setSelectPosition and then reports the new position to the
 * registered Observer. mSelectItem keeps the most recently bound or tapped view of the selected
 * tab.
 */
package com.jalnoza.doujin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.jalnoza.doujin.R
import com.jalnoza.doujin.entity.NewsTabBean

import kotlinx.android.synthetic.main.adapter_tab_news.view.*

class TabNewsAdapter(private val mContext: Context) : RecyclerView.Adapter<CommonViewHolder>() {

    // Starts at 0, so the first tab is selected until a tap or a call to setSelectPosition changes
    // it.
    private var mSelectPosition = 0
    private var mObserver : Observer<Int>? = null
    var mSelectItem : View? = null
    val dataSource = mutableListOf<NewsTabBean>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.adapter_tab_news, parent, false)
        return CommonViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
        val bean = dataSource[position]
        holder.itemView.apply {
            tvTab.text = bean.name

            if (position == mSelectPosition) {
                mSelectItem = this
                tvTab.isSelected = true
            } else {
                tvTab.isSelected = false
            }

            // Spacer views pad only the two outer ends; a list with a single tab shows both the
            // left and the right spacer.
            if (position == 0) {
                vEmptyLeft.visibility = View.VISIBLE
            } else {
                vEmptyLeft.visibility = View.GONE
            }

            if (position == dataSource.size - 1) {
                vEmptyRight.visibility = View.VISIBLE
            } else {
                vEmptyRight.visibility = View.GONE
            }

            setOnClickListener {
                setSelectPosition(position)

                mSelectItem = this
                // The observer is called only after the selection has moved, and the call is
                // skipped when no observer has been set.
                mObserver?.onChanged(mSelectPosition)
            }
        }
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    fun setSelectPosition(newPosition: Int) {
        val oldPosition = mSelectPosition
        mSelectPosition = newPosition
        // Both the old and the new rows are rebound so the highlight moves. Choosing the current
        // tab again only refreshes that row twice.
        notifyItemChanged(oldPosition)
        notifyItemChanged(mSelectPosition)
    }

    fun setObserver(observer: Observer<Int>) {
        mObserver = observer
    }
}
