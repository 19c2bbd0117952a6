/*
 * Shows news entries as list rows, each in one of three layouts chosen by the item's imageType: a
 * full-width image, an image on the right, or an image on the left. Callers fill the public
 * dataSource list. onBindViewHolder picks and fills the matching layout, and a tap on the row
 * opens the item's url through JumpUtil.toWeb.
 */
package com.jalnoza.doujin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lib.base.util.GlideUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.entity.NewsSubItem
import com.jalnoza.doujin.util.JumpUtil

import kotlinx.android.synthetic.main.adapter_news_sub.view.*

class NewsSubAdapter(private val mContext: Context) : RecyclerView.Adapter<CommonViewHolder>() {

    // Backs both getItemCount and binding. This class does not notify RecyclerView when the list
    // is edited directly.
    val dataSource = mutableListOf<NewsSubItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.adapter_news_sub, parent, false)
        return CommonViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
        val bean = dataSource[position]
        holder.itemView.apply {
            // All three layouts are hidden first because rows are recycled; without this, a reused
            // row could still show its previous item's layout next to the new one.
            llLayoutFull.visibility = View.GONE
            llLayoutRight.visibility = View.GONE
            llLayoutLeft.visibility = View.GONE

            if ("3" == bean.imageType) {
                llLayoutFull.visibility = View.VISIBLE
                GlideUtil.loadImage(ivFullImage, bean.image, R.color.color_eeeeee)
                tvFullTitle.text = bean.title
            } else if ("2" == bean.imageType) {
                llLayoutRight.visibility = View.VISIBLE
                GlideUtil.loadImage(ivRightImage, bean.image, R.color.color_eeeeee)
                tvRightTitle.text = bean.title
            } else {
                // Any other imageType, including null or "1", falls through to the left-image
                // layout.
                llLayoutLeft.visibility = View.VISIBLE
                GlideUtil.loadImage(ivLeftImage, bean.image, R.color.color_eeeeee)
                tvLeftTitle.text = bean.title
            }

            setOnClickListener{
                JumpUtil.toWeb(mContext, bean.url)
            }
        }
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }
}
