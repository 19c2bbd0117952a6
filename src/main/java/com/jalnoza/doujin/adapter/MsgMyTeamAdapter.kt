/*
 * Lists the teams the user belongs to, one row per SDK Team object, with an icon and name. Each
 * bind looks the team up again through IMTeam.getIMTeam by its id and draws from that wrapper. A
 * tap opens that team's chat.
 */
package com.jalnoza.doujin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lib.base.util.GlideUtil
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.team.model.Team
import com.jalnoza.doujin.R
import com.jalnoza.doujin.util.JumpUtil
import com.jalnoza.doujin.util.nim.IMTeam
import kotlinx.android.synthetic.main.adapter_msg_my_team.view.*

class MsgMyTeamAdapter(private val mContext: Context) : RecyclerView.Adapter<CommonViewHolder>() {

    val dataSource: MutableList<Team> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
        val rootView = LayoutInflater.from(mContext).inflate(R.layout.adapter_msg_my_team, parent, false)
        return CommonViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
        val bean = dataSource[position]
        val view = holder.itemView

        val imTeam = IMTeam.getIMTeam(bean.id)

        GlideUtil.loadImage(view.ivTeamIcon, imTeam.icon, R.color.color_eeeeee)
        view.tvTeamName.text = imTeam.name

        // The click handler is set again on each bind so that a recycled row opens the chat of the
        // team it now shows, using the Team session type.
        view.setOnClickListener {
            JumpUtil.toChat(mContext, imTeam.teamId, SessionTypeEnum.Team)
        }
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }
}
