/*
 * Lets the user rename a team whose id arrives as the "KEY_STRING" argument. initData fills the
 * field with the team's current name, cut to its first 16 characters, then focuses the field and
 * opens the keyboard. Save sends the trimmed text to the ViewModel. Any emission from
 * updateTeamNameLiveData counts as success: it shows a toast and finishes the host activity.
 */
package com.jalnoza.doujin.modules.msg

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.KeyboardUtils
import com.lib.base.nav.FragmentParams
import com.lib.base.util.ToastUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.model.MsgUpdateTeamNameViewModel
import com.jalnoza.doujin.util.nim.IMTeam
import kotlinx.android.synthetic.main.fragment_msg_update_team_name.*

class MsgUpdateTeamNameFragment: AppFragment<MsgUpdateTeamNameViewModel>() {

    companion object {
        fun newInstance(params: FragmentParams<String>): MsgUpdateTeamNameFragment {
            val args = Bundle()
            args.putString("KEY_STRING", params.params)
            val fragment = MsgUpdateTeamNameFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun initViewModel(): MsgUpdateTeamNameViewModel =
        ViewModelProvider(this)[MsgUpdateTeamNameViewModel::class.java]

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_msg_update_team_name, container, false)
    }

    override fun initData() {

        // A missing argument falls back to an empty id, which is still used for the lookup and the
        // update.
        val teamId = arguments?.getString("KEY_STRING")?:""
        val team = IMTeam.getIMTeam(teamId)
        var name = team.name
        // Example: a 20-character name is cut to its first 16 characters, and the cursor later
        // lands after the 16th.
        if (name.length > 16) {
            name = name.substring(0, 16)
        }
        etName.setText(name)

        etName.post {
            etName.setSelection(name.length)
            KeyboardUtils.showSoftInput(etName)
        }


        // A blank or whitespace-only entry gets a toast and sends no request; otherwise the
        // trimmed text is sent as is, with no length check in this code.
        tvSave.setOnClickListener {
            val teamName = etName.text.toString().trim()
            if (TextUtils.isEmpty(teamName)) {
                ToastUtil.show("请输入群名称")
                return@setOnClickListener
            }
            mViewModel.updateTeamName(teamId, teamName)
        }

        // The emitted value is never inspected, so only emissions reach this point and each one
        // closes the screen.
        mViewModel.updateTeamNameLiveData.observe(this, Observer {
            ToastUtil.show("修改成功")
            mActivity.finish()
        })

    }
}
