/*
 * Binds live-room items to rows showing the cover image, a status badge, the lecturer, the online
 * count and the room name, and opens LiveInfoFragment for the tapped room. Callers fill
 * dataSource, and each bind reads one LiveListItem by position.
 */
package com.jalnoza.doujin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lib.base.nav.FragmentParams
import com.lib.base.nav.Navigation
import com.lib.base.util.GlideUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.entity.LiveListItem
import com.jalnoza.doujin.modules.live.LiveInfoFragment

import kotlinx.android.synthetic.main.adapter_tab_live.view.*

class TabLiveAdapter(private val mContext: Context) : RecyclerView.Adapter<CommonViewHolder>() {

    val dataSource = mutableListOf<LiveListItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.adapter_tab_live, parent, false)
        return CommonViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
        val bean = dataSource[position]
        holder.itemView.apply {
            GlideUtil.loadImage(ivRoomImage, bean.image, R.color.color_eeeeee)

            // The match is exact and case-sensitive: only "LIVE" shows the live badge, while any
            // other status, including null or "live", shows the ended badge.
            if ("LIVE" == bean.status) {
                ivRoomStatus.setImageResource(R.drawable.live_status_live)
            } else {
                ivRoomStatus.setImageResource(R.drawable.live_status_end)
            }

            tvRoomTeacher.text = bean.lecturerName
            tvRoomOnline.text = bean.online
            tvRoomName.text = bean.name

            setOnClickListener {
                // The room id is handed to LiveInfoFragment inside FragmentParams.
                Navigation.jumpFragment(mContext, LiveInfoFragment::class.java, FragmentParams(bean.id))
            }
        }
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }
}
