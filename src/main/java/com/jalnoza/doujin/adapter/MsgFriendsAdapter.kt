/*
 * Shows the friends list: a pseudo row that leads to the team chat list, then each friend with a
 * letter header, grade icon, phone number and a total under the last row. Each bind picks one of
 * two branches by userId. Because rows are recycled, each branch sets the visibility of every view
 * it shares with the other branch.
 */
package com.jalnoza.doujin.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lib.base.nav.Navigation
import com.lib.base.util.GlideUtil
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.jalnoza.doujin.R
import com.jalnoza.doujin.modules.msg.MsgMyTeamFragment
import com.jalnoza.doujin.util.JumpUtil
import com.jalnoza.doujin.util.UserUtil
import com.jalnoza.doujin.util.nim.IMUser
import kotlinx.android.synthetic.main.adapter_msg_friends.view.*

class MsgFriendsAdapter(private val mContext: Context) : RecyclerView.Adapter<CommonViewHolder>() {

    val dataSource: MutableList<IMUser> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
        val rootView = LayoutInflater.from(mContext).inflate(R.layout.adapter_msg_friends, parent, false)
        return CommonViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
        val bean = dataSource[position]
        val view = holder.itemView

        // Pseudo entry that opens the list of the user's team chats
        if (bean.userId == "MyTeamList") {
            view.llLetter.visibility = View.GONE
            view.tvTotalNum.visibility = View.GONE
            view.ivMember.visibility = View.GONE
            view.tvPhone.visibility = View.GONE

            GlideUtil.loadImage(view.ivUserAvatar, R.drawable.msg_my_team)
            view.tvUserName.text = "我的群聊"

            // The pseudo row opens MsgMyTeamFragment instead of a chat.
            view.llFriend.setOnClickListener {
                Navigation.jumpFragment(mContext, MsgMyTeamFragment::class.java)
            }
        } else {
            GlideUtil.loadImage(view.ivUserAvatar, bean.avatar, R.drawable.me_photo_default)
            view.tvUserName.text = bean.name

            // Shown again because a recycled holder may have been the pseudo row, which hides this
            // view.
            view.ivMember.visibility = View.VISIBLE
            view.ivMember.setImageResource(UserUtil.getGradeImage(bean))
            // This uses the same header rule as the team creation list: the letter shows only when
            // it differs from the row above. A friend right after the pseudo row is compared
            // against the pseudo row's firstLetter.
            if (TextUtils.isEmpty(bean.firstLetter)) {
                view.llLetter.visibility = View.GONE
            } else {
                if (position == 0) {
                    view.llLetter.visibility = View.VISIBLE
                    view.tvLetter.text = bean.firstLetter
                } else {
                    val preBean = dataSource[position - 1]
                    if (bean.firstLetter == preBean.firstLetter) {
                        view.llLetter.visibility = View.GONE
                    } else {
                        view.llLetter.visibility = View.VISIBLE
                        view.tvLetter.text = bean.firstLetter
                    }
                }
            }

            // The total shows only under the last row and counts the friends, not the
            // "MyTeamList" pseudo entry: one pseudo row plus 4 friends shows 共4人.
            if (position == dataSource.size - 1) {
                view.tvTotalNum.visibility = View.VISIBLE
                view.tvTotalNum.text = "共${dataSource.count { it.userId != "MyTeamList" }}人"
            } else {
                view.tvTotalNum.visibility = View.GONE
            }

            view.tvPhone.visibility = View.VISIBLE
            // If userOrigin is null, the phone text is set to null, and TextView shows that as
            // empty text.
            view.tvPhone.text = bean.userOrigin?.mobile

            view.llFriend.setOnClickListener {
                // Tapping a friend opens the one-to-one (P2P) chat info screen for that friend's
                // userId.
                JumpUtil.toChatInfo(mContext, bean.userId, SessionTypeEnum.P2P)
            }
        }
    }


    override fun getItemCount(): Int {
        return dataSource.size
    }
}
