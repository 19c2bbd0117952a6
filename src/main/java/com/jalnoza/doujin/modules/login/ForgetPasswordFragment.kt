/*
 * Runs the first step of password recovery: the user enters a phone number, requests an SMS code,
 * then submits number and code for checking. Both button handlers check the number, and the next
 * button also checks the code, before handing it to the view model. Two LiveData observers react
 * to the results. A successful SMS request starts a once-a-second countdown that hides the request
 * button. A successful check passes the phone number and a returned sign on to the set-password
 * screen.
 */
package com.jalnoza.doujin.modules.login

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.KeyboardUtils
import com.lib.base.nav.FragmentParams
import com.lib.base.nav.Navigation
import com.lib.base.util.JsonUtil
import com.lib.base.util.TaskUtil
import com.lib.base.util.ToastUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.entity.SetPasswordParams
import com.jalnoza.doujin.model.ForgetPasswordViewModel

class ForgetPasswordFragment : AppFragment<ForgetPasswordViewModel>() {

    /**
     * Handle to the running countdown task; it is set on each SMS success and used to stop the
     * task when it reaches zero.
     */
    private var mCountCancel: TaskUtil.TaskCancel? = null

    companion object {

        fun newInstance(): ForgetPasswordFragment {
            return ForgetPasswordFragment()
        }

    }

    override fun initViewModel(): ForgetPasswordViewModel {
        return ViewModelProvider(this).get(ForgetPasswordViewModel::class.java)
    }

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_forget_password, container, false)
    }

    override fun initData() {
        requireView().findViewById<TextView>(R.id.tvVerifyCode).setOnClickListener {
            val account = requireView().findViewById<EditText>(R.id.etAccount).text.toString().trim()
            if (TextUtils.isEmpty(account)) {
                ToastUtil.show(requireView().findViewById<EditText>(R.id.etAccount).hint.toString().trim())
                return@setOnClickListener
            }
            // Only the length is checked, so any 11-character input passes, whatever its
            // characters.
            if (account.length != 11) {
                ToastUtil.show("手机号格式不正确")
                return@setOnClickListener
            }
            mViewModel.sendSms(account)
        }

        requireView().findViewById<TextView>(R.id.tvNext).setOnClickListener {
            val account = requireView().findViewById<EditText>(R.id.etAccount).text.toString().trim()
            if (TextUtils.isEmpty(account)) {
                ToastUtil.show(requireView().findViewById<EditText>(R.id.etAccount).hint.toString().trim())
                return@setOnClickListener
            }
            if (account.length != 11) {
                ToastUtil.show("手机号格式不正确")
                return@setOnClickListener
            }
            // The verification code is read from the field with id etPassword.
            val code = requireView().findViewById<EditText>(R.id.etPassword).text.toString().trim()
            if (TextUtils.isEmpty(code)) {
                ToastUtil.show(requireView().findViewById<EditText>(R.id.etPassword).hint.toString().trim())
                return@setOnClickListener
            }
            KeyboardUtils.hideSoftInput(mActivity)
            mViewModel.nextCheckCode(account, code)
        }

        mViewModel.isSmsSuccessLiveData.observe(this, Observer {
            // Showing the keyboard on the code field is delayed 200 ms rather than done at once.
            requireView().findViewById<EditText>(R.id.etPassword).postDelayed({
                KeyboardUtils.showSoftInput(requireView().findViewById<EditText>(R.id.etPassword))
            }, 200)
            requireView().findViewById<TextView>(R.id.tvVerifyCode).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvCountDown).visibility = View.VISIBLE
            // Tick once a second; when it runs out, show the request button again
            var countDown = 60
            // Passed 0 and 1000 as timing arguments; starting at 60, one run per tick shows 60
            // down to 1, and the 61st run finds zero and restores the request button.
            mCountCancel = TaskUtil.runOnUI({
                if (countDown > 0) {
                    // The safe calls mean a missing view here only skips the update.
                    requireView().findViewById<TextView>(R.id.tvCountDown)?.text = countDown.toString()
                    countDown--
                } else {
                    requireView().findViewById<TextView>(R.id.tvVerifyCode)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvCountDown)?.visibility = View.GONE
                    mCountCancel?.cancel()
                }
            }, 0, 1000)
            // The task is tied to this fragment's lifecycle as well as being cancelled by its own
            // zero branch.
            mCountCancel?.bindLifecycle(this)
        })
        mViewModel.nextLiveData.observe(this, Observer {
            val phone = requireView().findViewById<EditText>(R.id.etAccount).text.toString().trim()
            // Builds the set-password arguments from the typed phone number and the response's
            // updatePwdSign value, with an empty string used when that key is missing.
            val accountParams = SetPasswordParams(phone, JsonUtil.getString(it, "updatePwdSign", ""))
            Navigation.jumpFragment(
                mActivity,
                SetPasswordFragment::class.java,
                FragmentParams(accountParams)
            )
            // This screen's activity is finished right after the jump to the set-password
            // fragment.
            mActivity.finish()
        })
    }
}
