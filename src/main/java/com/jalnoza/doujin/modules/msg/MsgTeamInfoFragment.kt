/*
 * Shows the settings screen of a group chat: the member grid, the group name, the announcement,
 * your own nickname in the group, the mute toggle, and the report and quit actions. initData reads
 * the MsgChatParams argument, wires each row to either a navigation jump or a view model call, and
 * observes the view model's LiveData to apply results. onResume re-reads the header fields from
 * IMTeam and re-queries members, so edits made on pushed screens appear on return. The mute state
 * lives in the visibility of llMuteOpen and llMuteClose, which updateUI, the mute observers and
 * the mute click handler all share.
 */
package com.jalnoza.doujin.modules.msg

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.lib.base.nav.FragmentParams
import com.lib.base.nav.Navigation
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum
import com.jalnoza.doujin.R
import com.jalnoza.doujin.adapter.MsgTeamInfoAdapter
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.entity.IMAnnouncement
import com.jalnoza.doujin.entity.MsgChatParams
import com.jalnoza.doujin.entity.User
import com.jalnoza.doujin.model.MsgTeamInfoViewModel
import com.jalnoza.doujin.util.nim.IMTeam
import com.jalnoza.doujin.util.nim.IMUser
import com.jalnoza.doujin.widget.MessageDialog
import kotlinx.android.synthetic.main.fragment_msg_team_info.*

class MsgTeamInfoFragment : AppFragment<MsgTeamInfoViewModel>() {

    companion object {
        /**
         * Only the inner params object is stored, under "KEY_OBJECT"; initData reads the same key
         * and casts it to MsgChatParams, so the key and type must stay in step.
         */
        fun newInstance(params: FragmentParams<MsgChatParams>): MsgTeamInfoFragment {
            val args = Bundle()
            args.putSerializable("KEY_OBJECT", params.params)
            val fragment = MsgTeamInfoFragment()
            fragment.arguments = args
            return fragment
        }
    }

    // 数据
    lateinit var mChatParams: MsgChatParams

    // 适配器
    private lateinit var mTeamAdapter: MsgTeamInfoAdapter

    /**
     * 创建ViewModel
     */
    override fun initViewModel(): MsgTeamInfoViewModel {
        return ViewModelProvider(this).get(MsgTeamInfoViewModel::class.java)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_msg_team_info, container, false)
    }

    /**
     * 初始化数据
     */
    override fun initData() {
        // 获取数据
        mChatParams = arguments?.getSerializable("KEY_OBJECT") as MsgChatParams
        // 初始化适配器
        mTeamAdapter = MsgTeamInfoAdapter(mActivity, mChatParams)
        // Members are laid out five per row, so 12 members fill three rows.
        val layoutManager = GridLayoutManager(mActivity, 5)
        listTeam.layoutManager = layoutManager
        listTeam.adapter = mTeamAdapter
        listTeam.isNestedScrollingEnabled = false

        // 修改群名字
        llTeamName.setOnClickListener {
            Navigation.jumpFragment(mActivity, MsgUpdateTeamNameFragment::class.java, FragmentParams(mChatParams.id))
        }

        // 群公告
        llAnnouncement.setOnClickListener {
            val imTeam = IMTeam.getIMTeam(mChatParams.id)
            val imAnnouncement = IMAnnouncement.fromJsonStr(imTeam.teamOrigin?.announcement)
            // With both title and content empty there is nothing to show, so the user goes
            // straight to the editor; otherwise the read-only announcement screen opens.
            if (TextUtils.isEmpty(imAnnouncement.title) && TextUtils.isEmpty(imAnnouncement.content)) {
                Navigation.jumpFragment(mActivity, MsgTeamAnnouncementUpdateFragment::class.java, FragmentParams(mChatParams.id))
            } else {
                Navigation.jumpFragment(mActivity, MsgTeamAnnouncementFragment::class.java, FragmentParams(mChatParams.id))
            }
        }


        // 我的群名片
        llMyName.setOnClickListener {
            Navigation.jumpFragment(mActivity, MsgTeamNickUpdateFragment::class.java, FragmentParams(mChatParams.id))
        }

        // 消息免打扰
        llMute.setOnClickListener {
            // A GONE llMuteOpen means notifications are currently on, so the tap turns muting on.
            // The views are not flipped here; they change only when the matching LiveData reports
            // success.
            if (llMuteOpen.visibility == View.GONE) {
                mViewModel.muteTeamOpen(mChatParams.id)
            } else {
                mViewModel.muteTeamClose(mChatParams.id)
            }
        }
        // 举报
        tvComplaint.setOnClickListener {
            val params = FragmentParams<Any>(mChatParams)
            Navigation.jumpFragment(mActivity, MsgComplaintFragment::class.java, params)
        }
        // 退出群
        tvQuit.setOnClickListener {
            // Quitting runs only from onConfirm, so dismissing the dialog leaves the group
            // untouched.
            MessageDialog.newInstance(object : MessageDialog.MessageListener() {
                override fun onInit(dialog: MessageDialog) {
                    dialog.setContentText("删除并退出后，将不再接收此群聊信息")
                }

                override fun onConfirm(dialog: MessageDialog) {
                    super.onConfirm(dialog)
                    mViewModel.quitTeam(mChatParams)
                }
            }).show(this)
        }

        // 获取列表
        mViewModel.teamMemberLiveData.observe(this, object : Observer<List<IMUser>> {
            // The whole list is replaced on each emission rather than merged, and the title shows
            // the member count; 12 members put 12 in the brackets.
            override fun onChanged(t: List<IMUser>) {
                tvTitle.text = "聊天信息（" + t.size + "）"
                mTeamAdapter.dataSource.clear()
                mTeamAdapter.dataSource.addAll(t)
                mTeamAdapter.notifyDataSetChanged()
            }
        })
        // 消息免打扰
        mViewModel.muteTeamOpenLiveData.observe(this, object : Observer<Boolean> {
            // A false or null result leaves the views as they were, so a failed mute request still
            // shows the old state.
            override fun onChanged(success: Boolean?) {
                if (success == true) {
                    llMuteOpen.visibility = View.VISIBLE
                    llMuteClose.visibility = View.GONE
                }
            }
        })
        mViewModel.muteTeamCloseLiveData.observe(this, object : Observer<Boolean> {
            override fun onChanged(success: Boolean?) {
                if (success == true) {
                    llMuteOpen.visibility = View.GONE
                    llMuteClose.visibility = View.VISIBLE
                }
            }
        })
        // 退出群
        mViewModel.quitTeamLiveData.observe(this, object : Observer<Boolean> {
            // The host activity is finished first, and then the chat screen is told to close as
            // well, so the user does not land back in the group they left.
            override fun onChanged(result: Boolean?) {
                if (result == true) {
                    mActivity.finish()
                    // 关闭聊天页面
                    ConfigIM.notifyCloseChat()
                }
            }
        })

    }

    // Running on every resume picks up changes made on the name, nickname and announcement
    // screens. It reads mChatParams, so it relies on initData having run first.
    override fun onResume() {
        super.onResume()
        updateUI()
        mViewModel.queryMemberList(mChatParams.id)
    }

    private fun updateUI() {
        val imTeam = IMTeam.getIMTeam(mChatParams.id);
        // 设置群名字
        var name = imTeam.name
        // Names longer than 16 characters are cut, so a 20-character name shows only its first 16.
        if (name.length > 16) {
            name = name.substring(0, 16)
        }
        tvTeamName.text = name

        // 设置公告
        val imAnnouncement = IMAnnouncement.fromJsonStr(imTeam.teamOrigin?.announcement)
        // A title shows as the title, a newline and then the content; content alone shows by
        // itself; with neither, the placeholder text is shown.
        tvAnnouncement.text =
            if (!TextUtils.isEmpty(imAnnouncement.title))
                (imAnnouncement.title + "\n" + imAnnouncement.content)
            else
                (if (!TextUtils.isEmpty(imAnnouncement.content)) imAnnouncement.content else "未设置")


        // 自已在该群中的昵称
        val user = User.getUser()
        // Your nickname is looked up by your own user id within this team's id.
        val imUser = IMUser.getIMUser(user.id, mChatParams.id)
        tvMyName.text = imUser.teamUserName

        // 消息免打扰状态
        val muteType = imTeam.teamOrigin?.messageNotifyType;
        // Only the All notify type counts as unmuted. Any other type, or a null teamOrigin, shows
        // the muted state.
        if (muteType == TeamMessageNotifyTypeEnum.All) {
            llMuteOpen.visibility = View.GONE
            llMuteClose.visibility = View.VISIBLE
        } else {
            llMuteOpen.visibility = View.VISIBLE
            llMuteClose.visibility = View.GONE
        }
    }

}
