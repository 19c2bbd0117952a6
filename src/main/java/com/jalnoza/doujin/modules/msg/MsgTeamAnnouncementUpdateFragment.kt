/*
 * Lets a user edit and publish a team's announcement. newInstance stores the team id in the
 * fragment's arguments, and initData reads it back to load the team's current announcement into
 * the editor. Publishing sends the trimmed text to the view model. The fragment then waits on the
 * view model's LiveData to report success and close the hosting activity.
 */
package com.jalnoza.doujin.modules.msg

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.KeyboardUtils
import com.lib.base.nav.FragmentParams
import com.lib.base.util.ToastUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.entity.IMAnnouncement
import com.jalnoza.doujin.model.MsgTeamAnnouncementUpdateViewModel
import com.jalnoza.doujin.util.nim.IMTeam

class MsgTeamAnnouncementUpdateFragment : AppFragment<MsgTeamAnnouncementUpdateViewModel>() {

    companion object {
        fun newInstance(params: FragmentParams<String>): MsgTeamAnnouncementUpdateFragment {
            val bundle = Bundle()
            // initData reads the id back under this same key, so the two keys must change
            // together.
            bundle.putString("KEY_STRING", params.params)

            val fragment = MsgTeamAnnouncementUpdateFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initViewModel(): MsgTeamAnnouncementUpdateViewModel {
        return ViewModelProvider(this).get(MsgTeamAnnouncementUpdateViewModel::class.java)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_msg_team_announcement_update, container, false)
    }

    override fun initData() {
        // A missing argument falls back to an empty team id, which is still passed to
        // IMTeam.getIMTeam.
        val teamId = arguments?.getString("KEY_STRING") ?: ""
        val imTeam = IMTeam.getIMTeam(teamId)

        // The team's stored announcement is a JSON string parsed into a title and content. If
        // teamOrigin is null, that null is what the parser receives.
        val announcement = IMAnnouncement.fromJsonStr(imTeam.teamOrigin?.announcement)

        // Prefill the editor with the current announcement, title on its own line
        val content = when {
            // For example, a title "Rules" with content "Be kind" prefills as "Rules\nBe kind".
            // With no title, only the content appears.
            !TextUtils.isEmpty(announcement.title) -> announcement.title + "\n" + announcement.content
            !TextUtils.isEmpty(announcement.content) -> announcement.content
            else -> ""
        }
        requireView().findViewById<EditText>(R.id.etContent).setText(content)
        // Placing the cursor and opening the keyboard are posted to the view's message queue, so
        // they run after the current setup finishes. Selecting at content.length puts the cursor
        // after the prefilled text.
        requireView().findViewById<EditText>(R.id.etContent).post {
            requireView().findViewById<EditText>(R.id.etContent).setSelection(content.length)
            KeyboardUtils.showSoftInput(requireView().findViewById<EditText>(R.id.etContent))
        }

        requireView().findViewById<TextView>(R.id.tvPublish).setOnClickListener {
            // Whitespace-only input trims to empty and is refused with a toast before any request
            // is made.
            val newContent = requireView().findViewById<EditText>(R.id.etContent).text.toString().trim()
            if(TextUtils.isEmpty(newContent)){
                ToastUtil.show("请输入公告内容")
                return@setOnClickListener
            }
            mViewModel.updateTeamAnnouncement(teamId, newContent)
        }

        // Every emitted value counts as success, whatever it holds: a toast is shown and the
        // hosting activity finishes. The observer is bound to the fragment's lifecycle.
        mViewModel.updateTeamAnnouncementLiveData.observe(this){
            ToastUtil.show("发布成功")
            mActivity.finish()
        }
    }
}
