/*
 * Lets the user set an alias for another user, whose id arrives as the "KEY_STRING" argument.
 * initData fills the field with the current friend name from IMUser, cut to its first 16
 * characters, then focuses the field and opens the keyboard. Save sends the trimmed alias to the
 * ViewModel. Any emission from updateAliasLiveData shows a toast and finishes the host activity.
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
import com.jalnoza.doujin.model.MsgUpdateUserAliasViewModel
import com.jalnoza.doujin.util.nim.IMUser
import kotlinx.android.synthetic.main.fragment_msg_update_user_alias.*

class MsgUpdateUserAliasFragment: AppFragment<MsgUpdateUserAliasViewModel>() {

    companion object {
        fun newInstance(params: FragmentParams<String>): MsgUpdateUserAliasFragment {
            val args = Bundle()
            args.putString("KEY_STRING", params.params)
            val fragment = MsgUpdateUserAliasFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun initViewModel(): MsgUpdateUserAliasViewModel =
        ViewModelProvider(this)[MsgUpdateUserAliasViewModel::class.java]

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_msg_update_user_alias, container, false)
    }

    override fun initData() {

        // A missing argument becomes an empty user id, which still drives both the lookup and the
        // update.
        val userId = arguments?.getString("KEY_STRING")?:""
        val imUser = IMUser.getIMUser(userId)
        var name = imUser.friendUserName
        // Example: a 20-character friend name is shown as its first 16 characters, and
        // setSelection then puts the cursor at position 16.
        if (name.length > 16) {
            name = name.substring(0, 16)
        }
        etName.setText(name)

        etName.post {
            etName.setSelection(name.length)
            KeyboardUtils.showSoftInput(etName)
        }


        // A blank alias is rejected with a toast; the keyboard is left open here, unlike the
        // team-nickname screen.
        tvSave.setOnClickListener {
            val alias = etName.text.toString().trim()
            if (TextUtils.isEmpty(alias)) {
                ToastUtil.show("请输入备注")
                return@setOnClickListener
            }
            mViewModel.updateAlias(userId,alias)
        }

        // Whatever value is emitted, the screen reports success and closes.
        mViewModel.updateAliasLiveData.observe(this, Observer {
            ToastUtil.show("修改成功")
            mActivity.finish()
        })

    }
}
