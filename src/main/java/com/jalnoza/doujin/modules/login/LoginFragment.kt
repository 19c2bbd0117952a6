/*
 * Login screen that switches between password and SMS-code login, checks the account and
 * credential fields, and sends a parameter map to LoginViewModel. initData wires every click
 * listener and LiveData observer, so it depends on the views inflated by initView. The
 * isUseVerifyCode flag is shared by the mode toggle and the login handler: it sets how etPassword
 * looks and which keys go into the request. When an SMS send succeeds, a countdown task starts and
 * its handle is kept in mCountCancel. When login succeeds, the user goes to UserUtil and the
 * activity finishes.
 */
package com.jalnoza.doujin.modules.login

import android.os.Bundle
import android.text.InputFilter.LengthFilter
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.lib.base.nav.Navigation
import com.lib.base.util.TaskUtil
import com.lib.base.util.ToastUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.model.LoginViewModel
import com.jalnoza.doujin.util.AppCache
import com.jalnoza.doujin.util.JumpUtil
import com.jalnoza.doujin.util.UserUtil
import kotlinx.android.synthetic.main.fragment_login.*

class LoginFragment : AppFragment<LoginViewModel>() {

    companion object {
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

    // True means etPassword holds an SMS code. It starts false, which matches the password
    // inputType set at the top of initData.
    private var isUseVerifyCode = false
    // Handle for the countdown task started when an SMS send succeeds. The task's own tick cancels
    // it through this field once count reaches zero.
    var mCountCancel: TaskUtil.TaskCancel? = null

    override fun initViewModel(): LoginViewModel {
        return ViewModelProvider(this).get(LoginViewModel::class.java)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun initData() {
        etAccount.setText(AppCache.loadAccount())
        etPassword.inputType = (InputType.TYPE_CLASS_TEXT
                or InputType.TYPE_TEXT_VARIATION_PASSWORD)

        // 切换验证码登录 / 密码登录
        tvUseVerifyCode.setOnClickListener {
            // Toggling clears etPassword, so text typed in one mode is never submitted as the
            // other kind of credential.
            isUseVerifyCode = !isUseVerifyCode
            etPassword.setText("")
            if (isUseVerifyCode) {
                llVerifyCode.visibility = View.VISIBLE
                tvTitle.text = "验证码登录"
                tvUseVerifyCode.text = "使用密码登录"
                etPassword.hint = "请输入验证码"
                // A code is capped at 6 characters. A password is capped at 16, as set in the
                // other branch.
                etPassword.filters = arrayOf(LengthFilter(6))
                etPassword.inputType = InputType.TYPE_CLASS_NUMBER
            } else {
                llVerifyCode.visibility = View.GONE
                tvTitle.text = "登录"
                tvUseVerifyCode.text = "使用短信验证码登录"
                etPassword.hint = "请输入密码"
                etPassword.filters = arrayOf(LengthFilter(16))
                etPassword.inputType = (InputType.TYPE_CLASS_TEXT
                        or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            }
        }

        // 隐私政策
        tvPrivacy.setOnClickListener {
            JumpUtil.toHttpWeb(mActivity, JumpUtil.url_privacyPolicy, "隐私政策")
        }

        // 服务协议
        tvService.setOnClickListener {
            JumpUtil.toHttpWeb(mActivity, JumpUtil.url_serviceAgreement, "服务协议")
        }

        // 忘记密码
        tvForgetPassword.setOnClickListener {
            Navigation.jumpFragment(mActivity, ForgetPasswordFragment::class.java)
        }

        // 注册
        tvRegister.setOnClickListener {
            Navigation.jumpFragment(mActivity, RegisterFragment::class.java)
        }

        // 获取验证码
        tvVerifyCode.setOnClickListener {
            val account = etAccount.text.toString().trim()
            if (TextUtils.isEmpty(account)) {
                ToastUtil.show(etAccount.hint.toString().trim())
                return@setOnClickListener
            }
            // Only the length is checked, so any 11 characters pass, digits or not.
            if (account.length != 11) {
                ToastUtil.show("手机号格式不正确")
                return@setOnClickListener
            }
            mViewModel.sendSms(account)
        }

        // 登录
        tvLogin.setOnClickListener {
            val account = etAccount.text.toString().trim()
            if (TextUtils.isEmpty(account)) {
                ToastUtil.show(etAccount.hint.toString().trim())
                return@setOnClickListener
            }
            // In password mode the account may be any non-empty length. The 11-character rule
            // applies only to code login.
            if (isUseVerifyCode) {
                if (account.length != 11) {
                    ToastUtil.show("手机号格式不正确")
                    return@setOnClickListener
                }
            }
            val password = etPassword.text.toString().trim()
            if (TextUtils.isEmpty(password)) {
                ToastUtil.show(etPassword.hint.toString().trim())
                return@setOnClickListener
            }
            // ivSelect's selected state acts as the agreement checkbox. Its listener below toggles
            // it, and login stays blocked until it is set.
            if (!ivSelect.isSelected) {
                ToastUtil.show("请勾选已阅读并同意我们的隐私政策和服务协议")
                return@setOnClickListener
            }
            KeyboardUtils.hideSoftInput(mActivity)
            val params = mutableMapOf<String, String>()
            params["account"] = account
            // The same field feeds two shapes of request. In code mode, entering "123456" sends
            // account, type=code and smsCode=123456. In password mode it sends type=pwd and
            // password instead.
            if (isUseVerifyCode) {
                params["type"] = "code"
                params["smsCode"] = password
            } else {
                params["type"] = "pwd"
                params["password"] = password
            }
            mViewModel.login(params)
        }

        // 勾选协议
        ivSelect.setOnClickListener {
            ivSelect.isSelected = !ivSelect.isSelected
        }

        // 验证码发送成功，开始 60 秒倒计时
        mViewModel.isSmsSuccessLiveData.observe(this, { isSuccess ->
            etPassword.postDelayed({
                KeyboardUtils.showSoftInput(etPassword)
            }, 200)
            tvVerifyCode.visibility = View.GONE
            tvCountDown.visibility = View.VISIBLE
            // The task ticks at 0 ms and then every 1000 ms. The first 60 ticks show 60 down to 1.
            // The 61st tick restores tvVerifyCode, hides the countdown and cancels the task.
            var count = 60
            mCountCancel = TaskUtil.runOnUI({
                if (count > 0) {
                    tvCountDown?.text = count.toString()
                    count--
                } else {
                    tvVerifyCode?.visibility = View.VISIBLE
                    tvCountDown?.visibility = View.GONE
                    mCountCancel?.cancel()
                }
            }, 0, 1000)
            mCountCancel?.bindLifecycle(this)
        })

        // 登录成功
        mViewModel.loginLiveData.observe(this, { user ->
            UserUtil.login(mActivity, user)
            mActivity.finish()
        })
    }

    private var mExitTime = 0L

    override fun onBackPressed(): Boolean {
        // A first press, or one more than 2000 ms after the last recorded press, shows the toast
        // and resets mExitTime. A second press within 2000 ms finishes all activities.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            ToastUtil.show("再按一次退出程序")
            mExitTime = System.currentTimeMillis()
        } else {
            ActivityUtils.finishAllActivities()
        }
        // Returns true on both branches.
        return true
    }

}
