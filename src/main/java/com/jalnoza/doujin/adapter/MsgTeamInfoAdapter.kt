/*
 * Shows the member grid of a team chat, followed by tiles for adding members and, for the owner,
 * removing them. Positions below dataSource.size are members. The next position is the add tile,
 * and the one after it is the remove tile, which exists only when getItemCount counts it. Both
 * tiles pass params.id to the screen they open.
 */
package com.jalnoza.doujin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lib.base.nav.FragmentParams
import com.lib.base.nav.Navigation
import com.lib.base.util.GlideUtil
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.team.constant.TeamMemberType
import com.jalnoza.doujin.R
import com.jalnoza.doujin.entity.MsgChatParams
import com.jalnoza.doujin.modules.msg.MsgCreateTeamFragment
import com.jalnoza.doujin.modules.msg.MsgDeleteTeamMemberFragment
import com.jalnoza.doujin.util.JumpUtil
import com.jalnoza.doujin.util.nim.IMUser
import kotlinx.android.synthetic.main.adapter_msg_team_info.view.*

class MsgTeamInfoAdapter(private val mContext: Context, private val params: MsgChatParams) : RecyclerView.Adapter<CommonViewHolder>() {

    val dataSource: MutableList<IMUser> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
        val rootView = LayoutInflater.from(mContext).inflate(R.layout.adapter_msg_team_info, parent, false)
        return CommonViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
        val view = holder.itemView

        // Each branch sets the avatar, name and click handler, because a recycled holder may have
        // shown a member or the other tile.
        if (position in 0..(dataSource.size - 1)) {
            val bean = dataSource[position]
            val avatar = bean.avatar
            GlideUtil.loadImage(view.ivUserAvatar, avatar, R.drawable.me_photo_default)
            view.tvUserName.text = bean.nameInTeam
            view.setOnClickListener {
                JumpUtil.toChatInfo(mContext, bean.userId, SessionTypeEnum.P2P)
            }
        } else if (position == dataSource.size) {
            view.ivUserAvatar.setImageResource(R.drawable.msg_team_add)
            // Cleared so that a recycled member row's name does not stay under the tile.
            view.tvUserName.text = ""
            view.setOnClickListener {
                Navigation.jumpFragment(mContext, MsgCreateTeamFragment::class.java, FragmentParams(params.id))
            }
        } else if (position == dataSource.size + 1) {
            view.ivUserAvatar.setImageResource(R.drawable.msg_team_remove)
            view.tvUserName.text = ""
            view.setOnClickListener {
                Navigation.jumpFragment(mContext, MsgDeleteTeamMemberFragment::class.java, FragmentParams(params.id))
            }
        }
    }

    // Members plus an "add" item; the team owner also gets a "remove" item
    override fun getItemCount(): Int {
        // Starts at 1 for the add tile and becomes 2 only when the current user is found with the
        // Owner type. A null teamUserOrigin never counts as owner. For example, 5 members with the
        // user as owner give 7 items, otherwise 6.
        var count = 1
        for (user in dataSource) {
            if (IMUser.isSelf(user.userId)) {
                if (user.teamUserOrigin?.type == TeamMemberType.Owner) {
                    count = 2
                    break
                }
            }
        }
        return dataSource.size + count
    }
}
