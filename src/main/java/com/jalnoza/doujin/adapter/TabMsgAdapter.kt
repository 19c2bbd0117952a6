/*
 * Lists recent NIM chat sessions held as RecentContact objects, showing an avatar, a name, the
 * last message, a relative timestamp and an unread badge. Name and avatar come from IMUser for
 * one-to-one sessions or from IMTeam for teams, looked up by contactId. The delete button asks for
 * confirmation through MessageDialog. On confirm it removes the session and its history from the
 * NIM message service, drops the contact from dataSource and tells the owning TabMsgFragment.
 * Tapping the row content opens the chat through JumpUtil.toChat.
 */
package com.jalnoza.doujin.adapter

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lib.base.util.DateUtil
import com.lib.base.util.GlideUtil
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.RecentContact
import com.jalnoza.doujin.R
import com.jalnoza.doujin.modules.tab.TabMsgFragment
import com.jalnoza.doujin.util.JumpUtil
import com.jalnoza.doujin.util.nim.IMTeam
import com.jalnoza.doujin.util.nim.IMUser
import com.jalnoza.doujin.util.nim.NimMsgUtil
import com.jalnoza.doujin.widget.MessageDialog

import kotlinx.android.synthetic.main.adapter_tab_msg.view.*

import java.util.Date

class TabMsgAdapter(private val mFragment: TabMsgFragment) : RecyclerView.Adapter<CommonViewHolder>(){

    val dataSource = mutableListOf<RecentContact>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
        val view = LayoutInflater.from(mFragment.mActivity).inflate(R.layout.adapter_tab_msg, parent, false)
        return CommonViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
        val bean = dataSource[position]
        holder.itemView.apply {
            if (bean.sessionType == SessionTypeEnum.P2P) {
                val user = IMUser.getIMUser(bean.contactId)
                GlideUtil.loadImage(ivAvatar, user.avatar, R.drawable.me_photo_default)
                tvName.text = user.name

            } else if (bean.sessionType == SessionTypeEnum.Team) {
                val team = IMTeam.getIMTeam(bean.contactId)
                GlideUtil.loadImage(ivAvatar, team.icon, R.color.color_dbdfe0)
                tvName.text = team.name
            }

            //get latest message by account
            val message = NimMsgUtil.getMsgService().queryLastMessage(bean.contactId, bean.sessionType)

            // The last stored message is preferred. When the service returns null, the summary
            // text kept on the RecentContact is shown instead.
            if (message != null) {
                tvContent.text = NimMsgUtil.getMsgContent(message, true)
            } else {
                tvContent.text = bean.content
            }

            // Times from today show only hour and minute. For older times, the date is passed
            // through getDateAfterDay(date, 1); if the result is today, the "昨天" (yesterday)
            // prefix is used, otherwise the month and day are added.
            var timeFormat = "HH:mm"
            if (!DateUtils.isToday(bean.time)) {
                val date = Date(bean.time)

                val dateAfterDay  = DateUtil.getDateAfterDay(date, 1)

                if (DateUtils.isToday(dateAfterDay.time)) {
                    timeFormat = "昨天 HH:mm"
                }  else {
                    timeFormat = "MM月dd日 HH:mm"
                }
            }

            tvTime.text = DateUtil.formatDate(Date(bean.time), timeFormat)

            // The badge visibility is set in both branches because rows are recycled; a zero count
            // hides it.
            if (bean.unreadCount > 0) {
                tvNum.visibility = View.VISIBLE
                tvNum.text = bean.unreadCount.toString()
            } else {
                tvNum.visibility = View.GONE
            }

            //删除
            tvDelete.setOnClickListener {
                MessageDialog.newInstance(object : MessageDialog.MessageListener() {
                    override fun onInit(dialog: MessageDialog) {
                        dialog.setContentText("确定要删除该聊天吗?")
                    }

                    override fun onConfirm(dialog: MessageDialog) {
                        super.onConfirm(dialog)

                        //删除session
                        NimMsgUtil.getMsgService().deleteRecentContact(bean)

                        //删除消息
                        NimMsgUtil.getMsgService().clearChattingHistory(bean.contactId, bean.sessionType)

                        // The service-side deletes run first, then the local copy is removed, and
                        // notifyDataSetChanged rebinds every row.
                        dataSource.remove(bean)
                        notifyDataSetChanged()

                        // This runs after the list refresh, so the fragment is told only once the
                        // row is gone.
                        mFragment.removeOneContact()
                    }
                }).show(mFragment)
            }

            content.setOnClickListener {
                JumpUtil.toChat(mFragment.mActivity, bean.contactId, bean.sessionType)
            }
        }
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }
}
