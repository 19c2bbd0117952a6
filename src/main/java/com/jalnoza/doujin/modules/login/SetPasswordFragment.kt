/*
 * Lets the user set a password by entering it twice and, once the two entries match, passes it
 * with any supplied parameters to the view model. The parameters travel through the fragment
 * arguments under one key, set by the factory and read back in initData. Whether parameters were
 * supplied decides the navigation on success or back press: with none, the tab screen is opened
 * before the activity finishes.
 */
package com.jalnoza.doujin.modules.login

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.blankj.utilcode.util.KeyboardUtils
import com.lib.base.nav.FragmentParams
import com.lib.base.util.ToastUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.entity.SetPasswordParams
import com.jalnoza.doujin.model.SetPasswordViewModel
import com.jalnoza.doujin.modules.tab.TabActivity

import kotlinx.android.synthetic.main.fragment_set_password.*

class SetPasswordFragment : AppFragment<SetPasswordViewModel>() {

    companion object {
        fun newInstance(): SetPasswordFragment {
            return SetPasswordFragment()
        }

        /**
         * Stores only the params payload, not the FragmentParams wrapper, under "KEY_OBJECT".
         * initData reads the same key, so both must change together.
         */
        fun newInstance(params: FragmentParams<SetPasswordParams>): SetPasswordFragment {
            val bundle = Bundle()
            bundle.putSerializable("KEY_OBJECT", params.params)
            val fragment = SetPasswordFragment()
            fragment.arguments = bundle
            return fragment
        }
    }


    // Null when the no-argument factory was used; onBackPressed relies on that.
    private var mParams: SetPasswordParams? = null

    override fun initViewModel(): SetPasswordViewModel {
        return ViewModelProvider(this).get(SetPasswordViewModel::class.java)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_set_password, container, false)
    }

    override fun initData() {
        // The nullable cast gives null when there are no arguments or no entry under the key.
        mParams = arguments?.getSerializable("KEY_OBJECT") as SetPasswordParams?

        etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // Both fields are masked here in code, whatever input type the layout sets.
        etPasswordSure.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        // Checks run in order and stop at the first failure: empty first entry, empty second
        // entry, then mismatch. Values are trimmed first, so "abc " and "abc" count as equal and
        // the trimmed one is sent.
        requireView().findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            val password = etPassword.text.toString().trim()
            if (TextUtils.isEmpty(password)) {
                val msg = etPassword.hint.toString().trim()
                ToastUtil.show(msg)
                return@setOnClickListener
            }

            val passwordSure = etPasswordSure.text.toString().trim()
            if (TextUtils.isEmpty(passwordSure)) {
                val msg = etPasswordSure.hint.toString().trim()
                ToastUtil.show(msg)
                return@setOnClickListener
            }

            if (password != passwordSure) {
                ToastUtil.show("两次输入的密码不一致")
                return@setOnClickListener
            }

            KeyboardUtils.hideSoftInput(mActivity)
            mViewModel.updatePassword(password, mParams)
        }

        // Success reuses onBackPressed, so a finished update navigates exactly like pressing back.
        mViewModel.isUpdateSuccessLiveData.observe(this, Observer {
            onBackPressed()
        })
    }

    // Always finishes the activity and returns true; when no params were supplied, it starts
    // TabActivity first.
    override fun onBackPressed(): Boolean {
        if (mParams == null) {
            TabActivity.start(mActivity)
        }
        mActivity.finish()
        return true
    }

}
