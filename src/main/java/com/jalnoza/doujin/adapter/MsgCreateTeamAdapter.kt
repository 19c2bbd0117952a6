/*
 * Shows IM users as a pickable list for building a team chat, with letter headers and a check mark
 * on each row. The chosen users are kept in mSelectedList, separate from dataSource, so a choice
 * survives rebinds. A tap toggles that user in the list and redraws every row so the check icons
 * match.
 */
package com.jalnoza.doujin.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lib.base.util.GlideUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.util.UserUtil
import com.jalnoza.doujin.util.nim.IMUser
import kotlinx.android.synthetic.main.adapter_msg_create_team.view.*

class MsgCreateTeamAdapter(private val mContext: Context) : RecyclerView.Adapter<CommonViewHolder>() {

    val dataSource: MutableList<IMUser> = ArrayList()
    // Checks use contains and remove, so they depend on how IMUser defines equality. A tap removes
    // a user who is already in the list, so no user is added twice.
    val mSelectedList: MutableList<IMUser> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
        val rootView = LayoutInflater.from(mContext).inflate(R.layout.adapter_msg_create_team, parent, false)
        return CommonViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
        val bean = dataSource[position]
        val view = holder.itemView

        GlideUtil.loadImage(view.ivUserAvatar, bean.avatar, R.drawable.me_photo_default)
        view.tvUserName.text = bean.name

        view.ivMember.setImageResource(UserUtil.getGradeImage(bean))
        // A header letter shows only when it differs from the row above. For example, letters A,
        // A, B get headers on rows 0 and 2, so the grouping is only correct when dataSource is
        // ordered by firstLetter.
        if (TextUtils.isEmpty(bean.firstLetter)) {
            view.tvLetter.visibility = View.GONE
        } else {
            if (position == 0) {
                view.tvLetter.visibility = View.VISIBLE
                view.tvLetter.text = bean.firstLetter
            } else {
                val preBean = dataSource[position - 1]
                if (bean.firstLetter == preBean.firstLetter) {
                    view.tvLetter.visibility = View.GONE
                } else {
                    view.tvLetter.visibility = View.VISIBLE
                    view.tvLetter.text = bean.firstLetter
                }
            }
        }

        if (mSelectedList.contains(bean)) {
            view.ivCheck.setImageResource(R.drawable.check_friend_td)
        } else {
            view.ivCheck.setImageResource(R.drawable.check_friend)
        }

        // The listener is set again on each bind because rows are recycled and must capture the
        // bean they now show.
        view.llFriend.setOnClickListener {
            if (mSelectedList.contains(bean)) {
                mSelectedList.remove(bean)
            } else {
                mSelectedList.add(bean)
            }
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }
}
