/*
 * Lists course items as rows with a cover image, a title and a lecture count, and opens
 * MeCourseInfoFragment for the tapped course. The owner fills dataSource. Each row binds one
 * MeCourseItem and hands that same item to the next screen through FragmentParams.
 */
package com.jalnoza.doujin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lib.base.nav.FragmentParams
import com.lib.base.nav.Navigation
import com.lib.base.util.GlideUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.entity.MeCourseItem
import com.jalnoza.doujin.modules.me.MeCourseInfoFragment
import kotlinx.android.synthetic.main.adapter_me_course.view.*

class MeCourseAdapter(private val mContext: Context) : RecyclerView.Adapter<CommonViewHolder>(){

    val dataSource: MutableList<MeCourseItem> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.adapter_me_course, parent, false)
        return CommonViewHolder(v)
    }

    override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
        val bean = dataSource[position]

        holder.itemView?.let(){
            // A plain color_eeeeee resource is passed as the default for the cover image.
            GlideUtil.loadImage(it.ivImage, bean.image, R.color.color_eeeeee)
            it.tvTitle.text = bean.name
            // Lecture count label; for example, a count of 12 shows "共12讲" (12 lectures in total).
            it.tvNum.text = "共${bean.count}讲"

            it.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    // The whole MeCourseItem is passed as the fragment's parameter, not just an
                    // id, so the detail screen starts from the data already shown in the row.
                    Navigation.jumpFragment(mContext, MeCourseInfoFragment::class.java, FragmentParams(bean) )
                }
            })
        }

    }

    override fun getItemCount(): Int {
        return dataSource.size
    }
}
