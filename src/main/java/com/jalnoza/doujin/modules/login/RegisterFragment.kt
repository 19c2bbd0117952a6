/*
 * Runs phone-number registration: one listener asks for an SMS code, another submits the number
 * and code, and both check the number field first. Results come back through two LiveData on the
 * view model. When the SMS request succeeds, the request button is swapped for a countdown that
 * restores it when the count ends. A registration result logs the user in and closes the host
 * activity.
 */
package com.jalnoza.doujin.modules.login

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.blankj.utilcode.util.KeyboardUtils
import com.lib.base.util.TaskUtil
import com.lib.base.util.ToastUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.model.RegisterViewModel
import com.jalnoza.doujin.util.JumpUtil
import com.jalnoza.doujin.util.UserUtil

import kotlinx.android.synthetic.main.fragment_register.*

class RegisterFragment: AppFragment<RegisterViewModel>() {

    companion object {

        fun newInstance(): RegisterFragment {
            return RegisterFragment()
        }
    }

    // Handle for the countdown task. It is kept in a field so the running task can cancel itself,
    // and it is replaced each time an SMS request succeeds.
    var mCountCancel: TaskUtil.TaskCancel? = null


    // The view model is scoped to this fragment, so it and its LiveData last as long as the
    // fragment.
    override fun initViewModel(): RegisterViewModel {
        return ViewModelProvider(this).get(RegisterViewModel::class.java)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    override fun initData() {
        requireView().findViewById<TextView>(R.id.tvPrivacy).setOnClickListener {
            JumpUtil.toHttpWeb(mActivity, JumpUtil.url_privacyPolicy, "隐私政策")
        }

        requireView().findViewById<TextView>(R.id.tvService).setOnClickListener {
            JumpUtil.toHttpWeb(mActivity, JumpUtil.url_serviceAgreement, "服务协议")
        }

        // Only the account is needed to request a code. An empty field shows its own hint as the
        // toast. Any length other than 11 after trimming is rejected, with no check that the
        // characters are digits; for example, a 10-character entry stops here.
        requireView().findViewById<TextView>(R.id.tvVerifyCode).setOnClickListener {
            val account = etAccount.text.toString().trim()
            if (TextUtils.isEmpty(account)) {
                val msg = etAccount.hint.toString().trim()
                ToastUtil.show(msg)
                return@setOnClickListener
            }
            if (account.length != 11) {
                ToastUtil.show("手机号格式不正确")
                return@setOnClickListener
            }

            mViewModel.sendSms(account)
        }

        // Repeats the account checks, then requires a non-empty code from etPassword, which on
        // this screen holds the SMS code.
        requireView().findViewById<TextView>(R.id.tvRegister).setOnClickListener {
            val account = etAccount.text.toString().trim()
            if (TextUtils.isEmpty(account)) {
                val msg = etAccount.hint.toString().trim()
                ToastUtil.show(msg)
                return@setOnClickListener
            }
            if (account.length != 11) {
                ToastUtil.show("手机号格式不正确")
                return@setOnClickListener
            }

            val verifyCode = etPassword.text.toString().trim()
            if (TextUtils.isEmpty(verifyCode)) {
                val msg = etPassword.hint.toString().trim()
                ToastUtil.show(msg)
                return@setOnClickListener
            }

            KeyboardUtils.hideSoftInput(mActivity)
            mViewModel.register(account, verifyCode)
        }

        // On each SMS success the keyboard is shown on the code field after a 200 ms delay, and
        // the request button is hidden behind the countdown.
        mViewModel.isSmsSuccessLiveData.observe(this, Observer {
            etPassword.postDelayed(Runnable {
                KeyboardUtils.showSoftInput(etPassword)
            }, 200)

            tvVerifyCode.visibility = View.GONE
            tvCountDown.visibility = View.VISIBLE
            // Tick once a second until the code can be requested again
            var countDown: Int = 60
            // countDown is captured by the closure and shared by every run. The runs show 60, 59
            // and so on down to 1, decrementing after each. The next run sees 0, brings the
            // request button back, hides the countdown and cancels itself through mCountCancel.
            mCountCancel = TaskUtil.runOnUI(Runnable {
                if (countDown > 0) {
                    requireView().findViewById<TextView>(R.id.tvCountDown)?.text = countDown.toString()
                    countDown--
                } else {
                    requireView().findViewById<TextView>(R.id.tvVerifyCode)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvCountDown)?.visibility = View.GONE
                    mCountCancel?.cancel()
                }
            }, 0L, 1000L)
            // The runs call requireView(), which throws once the view is gone, so the task is
            // bound to this fragment's lifecycle.
            mCountCancel?.bindLifecycle(this)
        })

        // Hands the returned user to UserUtil.login and then finishes the activity.
        mViewModel.registerLiveData.observe(this, Observer { user ->
            UserUtil.login(mActivity, user)
            mActivity.finish()
        })
    }

}
