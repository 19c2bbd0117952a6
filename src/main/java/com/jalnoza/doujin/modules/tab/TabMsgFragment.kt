package com.jalnoza.doujin.modules.tab

import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lib.base.util.TaskUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.RecentContact
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.jalnoza.doujin.R
import com.jalnoza.doujin.adapter.TabMsgAdapter
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.model.TabMsgViewModel
import com.jalnoza.doujin.util.nim.IMTeam
import com.jalnoza.doujin.util.nim.IMUser
import com.jalnoza.doujin.widget.MsgMorePopup
import com.jalnoza.doujin.widget.MsgOnlinePopup

class TabMsgFragment : AppFragment<TabMsgViewModel>() {


    private var mOnlineStatus: Int = 0
    private var mIMListener: ConfigIM.IMListener? = null

    private lateinit var mMsgAdapter: TabMsgAdapter


    override fun initViewModel(): TabMsgViewModel? {
        return ViewModelProvider(this).get(TabMsgViewModel::class.java)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tab_msg, container, false)
    }

    override fun initData() {
        requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
        mMsgAdapter = TabMsgAdapter(this@TabMsgFragment)
        val manager: RecyclerView.LayoutManager = LinearLayoutManager(mActivity)
        requireView().findViewById<RecyclerView>(R.id.listMsg).layoutManager = manager
        requireView().findViewById<RecyclerView>(R.id.listMsg).adapter = mMsgAdapter
        // Nested scrolling is turned off so the list scrolls together with the refresh layout
        // around it.
        requireView().findViewById<RecyclerView>(R.id.listMsg).isNestedScrollingEnabled = false

        requireView().findViewById<ImageView>(R.id.tvAdd).setOnClickListener { v: View? ->
            val popup = MsgMorePopup(mActivity)
            popup.show(requireView().findViewById<ImageView>(R.id.tvAdd))
        }
        requireView().findViewById<View>(R.id.llOnlineStatus).setOnClickListener { v: View? -> MsgOnlinePopup(mActivity).setObserver { updateOnlineStatus(it) }.show(v) }
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { mViewModel!!.getContacts() }

        mViewModel!!.getContacts()
        mViewModel!!.setMsgListener()

        mViewModel!!.contactsLiveData.observe(this, { recentContacts: List<RecentContact> ->
            mMsgAdapter.dataSource.clear()
            mMsgAdapter.dataSource.addAll(recentContacts)
            mMsgAdapter.notifyDataSetChanged()
            if (mMsgAdapter.dataSource.isEmpty()) {
                requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
            }
        })
        // Any batch of incoming messages triggers a full contact reload and an unread badge update
        // on the host activity, which is only done when that activity is a TabActivity.
        mViewModel!!.newMsgLiveData.observe(this, { list: List<IMMessage?> ->
            mViewModel!!.getContacts()
            if (mActivity is TabActivity) {
                (mActivity as TabActivity).updateMsgUnreadNum()
            }
            if (isResumed) {
                // The chime plays only while this fragment is resumed, so new messages arriving
                // while another tab or screen is in front update the list and badge silently.
                val notification: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val ringtone = RingtoneManager.getRingtone(mActivity.applicationContext, notification)
                ringtone.play()
            }
        })
        mIMListener = object : ConfigIM.IMListener {

            override fun onLoginCompleted() {
                mViewModel!!.getContacts()
                if (mActivity is TabActivity) {
                    (mActivity as TabActivity).updateMsgUnreadNum()
                }
            }

            override fun onUserUpdate(user: IMUser) {
                val accid: String = user.userId
                // Both the contact id and the last sender are compared, so a user's profile change
                // also redraws rows where that user only sent the latest message, such as team
                // sessions.
                for (i in 0 until mMsgAdapter.dataSource.size) {
                    val contact = mMsgAdapter.dataSource[i]
                    if (contact.contactId == accid || contact.fromAccount == accid) {
                        mMsgAdapter.notifyItemChanged(i)
                    }
                }
            }

            override fun onTeamUpdate(team: IMTeam) {
                val teamId: String = team.teamId
                for (i in 0 until mMsgAdapter.dataSource.size) {
                    val contact = mMsgAdapter.dataSource[i]
                    // Team rows are matched on contact id only, since a team never appears as a
                    // message sender.
                    if (contact.contactId == teamId) {
                        mMsgAdapter.notifyItemChanged(i)
                    }
                }
            }
        }
        ConfigIM.addListener(mIMListener!!)
    }

    override fun onResume() {
        super.onResume()
        // 会话列表可见时，所有会话都视为正在聊天
        NIMClient.getService(MsgService::class.java).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_ALL, SessionTypeEnum.None)
        mViewModel!!.getContacts()
    }

    override fun onPause() {
        super.onPause()
        // 离开页面后取消正在聊天的会话
        NIMClient.getService(MsgService::class.java).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is registered in initData and removed here; if initData never ran, the
        // field is still null and there is nothing to remove.
        if (mIMListener != null) {
            ConfigIM.removeListener(mIMListener!!)
        }
    }

    /**
     * 更新在线状态显示
     */
    private fun updateOnlineStatus(status: Int) {
        // Status 0 shows online, 1 offline and 2 invisible; any other value is stored but leaves
        // the label and indicator unchanged.
        mOnlineStatus = status
        if (status == MsgOnlinePopup.STATUS_ONLINE) {
            requireView().findViewById<TextView>(R.id.tvOnlineStatus).text = "在线"
            requireView().findViewById<TextView>(R.id.tvOnlineStatus).setTextColor(ContextCompat.getColor(mActivity, R.color.color_01e201))
            requireView().findViewById<CardView>(R.id.ivOnlineStatus).setCardBackgroundColor(ContextCompat.getColor(mActivity, R.color.color_01e201))
        } else if (status == MsgOnlinePopup.STATUS_OFFLINE) {
            requireView().findViewById<TextView>(R.id.tvOnlineStatus).text = "离线"
            requireView().findViewById<TextView>(R.id.tvOnlineStatus).setTextColor(ContextCompat.getColor(mActivity, R.color.color_ff7200))
            requireView().findViewById<CardView>(R.id.ivOnlineStatus).setCardBackgroundColor(ContextCompat.getColor(mActivity, R.color.color_ff7200))
        } else if (status == MsgOnlinePopup.STATUS_HIDE) {
            requireView().findViewById<TextView>(R.id.tvOnlineStatus).text = "隐身"
            requireView().findViewById<TextView>(R.id.tvOnlineStatus).setTextColor(ContextCompat.getColor(mActivity, R.color.color_535353))
            requireView().findViewById<CardView>(R.id.ivOnlineStatus).setCardBackgroundColor(ContextCompat.getColor(mActivity, R.color.color_535353))
        }
    }

    override fun pageLoading(isLoading: Boolean) {
        super.pageLoading(isLoading)
        // The pull-to-refresh spinner is only stopped when loading ends, so a refresh started by
        // the user finishes with the next reload.
        if (!isLoading) {
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        }
    }

    /**
     * 刷新消息数量 、移除会话
     */
    fun removeOneContact() {
        // The reload is deferred by 100 ms on the UI thread rather than run at once, so the
        // contact query runs after the removal has been issued.
        TaskUtil.runOnUI({
            mViewModel!!.getContacts()
            if (mActivity is TabActivity) {
                (mActivity as TabActivity).updateMsgUnreadNum()
            }
        }, 100)
    }
}
