/*
 * Shows a team announcement, read from the team's announcement field as JSON, with its creator's
 * avatar, team name and time, and opens an edit screen. The team id is passed through the
 * "KEY_STRING" argument that newInstance writes and initData reads back. updateUI runs on every
 * onResume, so changes saved on the update screen show up when the user returns.
 */
package com.jalnoza.doujin.modules.msg

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.lib.base.nav.FragmentParams
import com.lib.base.nav.Navigation
import com.lib.base.util.DateUtil
import com.lib.base.util.GlideUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.entity.IMAnnouncement
import com.jalnoza.doujin.model.MsgTeamAnnouncementViewModel
import com.jalnoza.doujin.util.nim.IMTeam
import com.jalnoza.doujin.util.nim.IMUser
import kotlinx.android.synthetic.main.fragment_msg_team_announcement.*

class MsgTeamAnnouncementFragment : AppFragment<MsgTeamAnnouncementViewModel>() {
    private lateinit var mTeamId: String

    companion object {
        fun newInstance(params: FragmentParams<String>): MsgTeamAnnouncementFragment {
            val args = Bundle()
            args.putString("KEY_STRING", params.params)
            val fragment = MsgTeamAnnouncementFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun initViewModel(): MsgTeamAnnouncementViewModel {
        return ViewModelProvider(this).get(MsgTeamAnnouncementViewModel::class.java)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_msg_team_announcement, container, false)
    }

    override fun initData() {
        // A missing argument becomes an empty team id instead of failing here.
        mTeamId = arguments?.getString("KEY_STRING") ?: ""

        tvEdit.setOnClickListener {
            // Passes the same team id on, so the editor works on this team.
            Navigation.jumpFragment(mActivity, MsgTeamAnnouncementUpdateFragment::class.java, FragmentParams(mTeamId))
        }
    }

    override fun onResume() {
        super.onResume()
        // The screen is redrawn on each resume, not only when it is created, so it picks up the
        // latest announcement after editing.
        updateUI()
    }

    private fun updateUI() {
        val teamId = mTeamId
        val imTeam = IMTeam.getIMTeam(teamId)
        // teamOrigin may be null, and then null is passed to fromJsonStr.
        val announcement = IMAnnouncement.fromJsonStr(imTeam.teamOrigin?.announcement)
        val creator = announcement.creator
        // The author row is shown only when the announcement names a creator; the creator is
        // looked up within this team for the name shown.
        if (!TextUtils.isEmpty(creator)) {
            llUser.visibility = View.VISIBLE
            val imUser: IMUser = IMUser.getIMUser(creator, teamId)
            GlideUtil.loadImage(ivUserAvatar, imUser.avatar)
            tvUserName.text = imUser.nameInTeam
            // The time is turned into a string before it is formatted with the year.month.day
            // hour:minute pattern.
            tvTime.text = DateUtil.formatDate(announcement.time.toString(), "yyyy.MM.dd HH:mm")
        } else {
            llUser.visibility = View.GONE
        }
        // With title "A" and content "B" the text is "A\nB"; with an empty title it is "B"; when
        // both are empty it falls back to "未设置" ("not set").
        tvContent.text = if (!TextUtils.isEmpty(announcement.title)) "${announcement.title}\n${announcement.content}" else if (!TextUtils.isEmpty(announcement.content)) announcement.content else "未设置"
    }
}
