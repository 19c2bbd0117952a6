/*
 * Shows a list of course entries, one row per MeCourseInfoItem, with its begin and end time,
 * lecturer name and introduce text. Callers fill the public dataSource list, and the adapter
 * inflates the same layout for every row and binds each row by its position.
 */
package com.jalnoza.doujin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jalnoza.doujin.R
import com.jalnoza.doujin.entity.MeCourseInfoItem
import kotlinx.android.synthetic.main.adapter_me_course_info.view.*

class MeCourseInfoAdapter(private val mContext: Context) : RecyclerView.Adapter<CommonViewHolder>() {

    // Rows come straight from this list. Nothing in this class calls notify after the list
    // changes, so callers that edit it must notify the adapter themselves.
    val dataSource: MutableList<MeCourseInfoItem> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
        val rootView = LayoutInflater.from(mContext).inflate(R.layout.adapter_me_course_info, parent, false)
        return CommonViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
        val bean = dataSource[position]
        val view = holder.itemView

        view.tvStartTime.text = bean.beginTime
        view.tvEndTime.text = bean.endTime

        view.tvTeacherName.text = bean.lecturerName
        view.tvCourseName.text = bean.introduce

    }

    override fun getItemCount(): Int {
        return dataSource.size
    }
}
