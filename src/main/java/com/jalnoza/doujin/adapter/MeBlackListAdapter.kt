/*
 * Lists blacklisted users, each with an avatar, a name and a grade icon, and opens a peer-to-peer
 * chat info screen when a row is tapped. The owner fills dataSource with IMUser entries. Binding
 * reads them by position, and the click handler captures the bound user's userId.
 */
package com.jalnoza.doujin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lib.base.util.GlideUtil
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.jalnoza.doujin.R
import com.jalnoza.doujin.util.JumpUtil
import com.jalnoza.doujin.util.UserUtil
import com.jalnoza.doujin.util.nim.IMUser
import kotlinx.android.synthetic.main.adapter_me_black_list.view.*

class MeBlackListAdapter(private val mContext: Context) : RecyclerView.Adapter<CommonViewHolder>(){

	val dataSource: MutableList<IMUser> = ArrayList()

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
		val v = LayoutInflater.from(mContext).inflate(R.layout.adapter_me_black_list, parent, false)
		return CommonViewHolder(v)
	}

	override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
		val bean = dataSource[position]

		holder.itemView?.let(){
			// Passes me_photo_default as the default image for the avatar.
			GlideUtil.loadImage(it.ivUserAvatar, bean.avatar, R.drawable.me_photo_default)
			it.tvUserName.text = bean.name
			// UserUtil chooses the grade badge resource from the whole IMUser.
			it.ivMember.setImageResource(UserUtil.getGradeImage(bean))


			// The handler is replaced on every bind, so a recycled row opens the chat for the user
			// now shown in it.
			it.setOnClickListener(object: View.OnClickListener{
				override fun onClick(v: View?) {
					JumpUtil.toChatInfo(mContext, bean.userId, SessionTypeEnum.P2P)
				}
			})
		}

	}

	override fun getItemCount():Int{
		return dataSource.size
	}
}
