/*
 * Lets the user edit their nickname, starting from the locally stored name. The field is
 * prefilled, then the cursor moves to its end and the keyboard opens once the view is ready. Save
 * trims the text and sends only non-empty names to the view model. Any result on
 * isUpdateNameSuccessLiveData closes the host activity, and MeInfoFragment refetches in onResume,
 * so the new name shows there after returning.
 */
package com.jalnoza.doujin.modules.me

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.KeyboardUtils
import com.lib.base.util.ToastUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.entity.User
import com.jalnoza.doujin.model.MeUpdateNameViewModel
import kotlinx.android.synthetic.main.fragment_me_update_name.*

class MeUpdateNameFragment : AppFragment<MeUpdateNameViewModel>() {
    companion object {
        fun newInstance(): MeUpdateNameFragment {
            return MeUpdateNameFragment()
        }
    }

    override fun initViewModel(): MeUpdateNameViewModel {
        return ViewModelProvider(this).get(MeUpdateNameViewModel::class.java)
    }

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_me_update_name, container, false)
    }

    override fun initData() {
        val user = User.getUser()
        etName.setText(user.name)
        // Posting runs the selection and keyboard request after the current layout pass, once the
        // field is attached to the window.
        etName.post(object : Runnable {
            override fun run() {
                // The selection index is the stored name's length, for example 4 for a
                // four-character name, which puts the cursor at the end.
                etName.setSelection(user.name.length)
                KeyboardUtils.showSoftInput(etName)
            }
        })
        tvSave.setOnClickListener {
            // Trimming turns input of only spaces into an empty string, which is rejected with a
            // toast instead of being sent.
            val name = etName.text.toString().trim()
            if (!TextUtils.isEmpty(name)) {
                mViewModel.updateName(name)
            } else {
                ToastUtil.show("请输入昵称")
            }
        }
        mViewModel.isUpdateNameSuccessLiveData.observe(this, object : Observer<Boolean> {
            override fun onChanged(b: Boolean?) {
                // The Boolean is not checked, so any emission finishes the host activity.
                mActivity.finish()
            }
        })
    }
}
