/*
 * Lets the logged-in user edit their own nickname inside one team, whose id arrives as the
 * "KEY_STRING" argument. initData fills the field with the nickname IMUser holds for this user in
 * that team, then focuses the field and opens the keyboard. Save sends the trimmed text to the
 * ViewModel. Its boolean LiveData decides the outcome: true shows a toast and closes the host
 * activity, and false shows an explanatory dialog only when the team's origin type is Normal.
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
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.entity.User
import com.jalnoza.doujin.model.MsgTeamNickUpdateViewModel
import com.jalnoza.doujin.util.nim.IMTeam
import com.jalnoza.doujin.util.nim.IMUser
import com.jalnoza.doujin.widget.MessageDialog
import kotlinx.android.synthetic.main.fragment_msg_team_nick_update.*

class MsgTeamNickUpdateFragment: AppFragment<MsgTeamNickUpdateViewModel>() {

    companion object {
        /**
         * Packs the team id under "KEY_STRING", the same key initData reads back.
         */
        fun newInstance(params: FragmentParams<String>): MsgTeamNickUpdateFragment {
            val args = Bundle()
            args.putString("KEY_STRING", params.params)
            val fragment = MsgTeamNickUpdateFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun initViewModel(): MsgTeamNickUpdateViewModel =
        ViewModelProvider(this)[MsgTeamNickUpdateViewModel::class.java]

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_msg_team_nick_update, container, false)
    }

    override fun initData() {

        // A missing argument becomes an empty team id, which is passed unchanged to IMUser, IMTeam
        // and the ViewModel.
        val teamId = arguments?.getString("KEY_STRING")?:""
        val imUser = IMUser.getIMUser(User.getUser().id, teamId)
        val name = imUser.teamUserName
        etName.setText(name)

        // Cursor placement and the keyboard are posted to the view's queue rather than run inline;
        // setSelection(name.length) puts the cursor after the pre-filled text.
        etName.post {
            etName.setSelection(name.length)
            KeyboardUtils.showSoftInput(etName)
        }


        tvSave.setOnClickListener {
            val teamNick = etName.text.toString().trim()
            // Input made only of whitespace trims to empty and is rejected with a toast before any
            // request is sent.
            if (TextUtils.isEmpty(teamNick)) {
                ToastUtil.show("请输入我在本群昵称")
                return@setOnClickListener
            }
            // The keyboard is hidden before the request, so it is already closed when the result
            // arrives.
            KeyboardUtils.hideSoftInput(etName)
            mViewModel.updateTeamNick(teamId, teamNick)
        }

        // A false result for a team whose origin type is not Normal gives no feedback, and the
        // screen stays open.
        mViewModel.updateTeamNickLiveData.observe(this, Observer {
            if (it) {
                ToastUtil.show("修改成功")
                mActivity.finish()
            } else {
                // Normal teams can't carry a per-member nickname
                val team = IMTeam.getIMTeam(teamId)
                // If teamOrigin is null, the ?. chain yields null, the comparison fails and no
                // dialog is shown.
                if (team.teamOrigin?.type == TeamTypeEnum.Normal) {
                    // The dialog hides its cancel view, leaving only an acknowledgement.
                    MessageDialog.newInstance(object : MessageDialog.MessageListener() {
                        override fun onInit(dialog: MessageDialog) {
                            dialog.setContentText("该群聊为普通群，无法设置我在本群的昵称，如需设置请用新版本创建群聊")
                                .hideCancelView()
                        }
                    }).show(this)
                }
            }
        })
    }
}
