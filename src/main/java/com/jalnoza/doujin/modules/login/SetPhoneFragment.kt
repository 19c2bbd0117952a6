/*
 * Binds a phone number to the account using an SMS code. The send-code and confirm buttons check
 * the entered number and then call the view model, and the view model's two LiveData results drive
 * the screen. A successful send swaps the send button for a countdown driven by a TaskUtil task. A
 * successful update goes through onBackPressed, which opens the tab screen and closes the host
 * activity.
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
import com.lib.base.util.TaskUtil
import com.lib.base.util.ToastUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.model.SetPhoneViewModel
import com.jalnoza.doujin.modules.tab.TabActivity

class SetPhoneFragment : AppFragment<SetPhoneViewModel>() {

    companion object {
        fun newInstance(): SetPhoneFragment {
            return SetPhoneFragment()
        }
    }

    /**
     * The view model is scoped to this fragment, so it is not shared with the host activity.
     */
    override fun initViewModel(): SetPhoneViewModel {
        return ViewModelProvider(this).get(SetPhoneViewModel::class.java)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_set_phone, container, false)
    }

    /**
     * Holds the handle to the running countdown, so the countdown runnable can cancel itself and
     * the task can be bound to the lifecycle. Each successful send replaces it.
     */
    private var mCountCancel: TaskUtil.TaskCancel? = null

    override fun initData() {
        requireView().findViewById<TextView>(R.id.tvVerifyCode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val account = requireView().findViewById<EditText>(R.id.etAccount).text.toString().trim()
                if (TextUtils.isEmpty(account)) {
                    // An empty number reuses the field's hint text as the toast message, so the
                    // prompt matches the layout's placeholder.
                    ToastUtil.show(requireView().findViewById<EditText>(R.id.etAccount).hint.toString().trim())
                    return
                }
                // Only the length is checked: any trimmed 11-character entry passes, such as
                // 13800000000, while 10 or 12 characters are rejected.
                if (account.length != 11) {
                    ToastUtil.show("手机号格式不正确")
                    return
                }
                mViewModel.sendSms(account)
            }

        })
        requireView().findViewById<TextView>(R.id.tvConfirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Confirm repeats the number checks from the send button, then also requires a
                // non-empty code from etPassword, which holds the SMS code on this screen.
                val account = requireView().findViewById<EditText>(R.id.etAccount).text.toString().trim()
                if (TextUtils.isEmpty(account)) {
                    ToastUtil.show(requireView().findViewById<EditText>(R.id.etAccount).hint.toString().trim())
                    return
                }
                if (account.length != 11) {
                    ToastUtil.show("手机号格式不正确")
                    return
                }
                val smsCode = requireView().findViewById<EditText>(R.id.etPassword).text.toString().trim()
                if (TextUtils.isEmpty(smsCode)) {
                    ToastUtil.show(requireView().findViewById<EditText>(R.id.etPassword).hint.toString().trim())
                    return
                }
                KeyboardUtils.hideSoftInput(mActivity)
                // The keyboard is hidden before the update request is sent.
                mViewModel.updatePhone(account, smsCode)
            }
        })
        mViewModel.isSmsSuccessLiveData.observe(this, object : Observer<Boolean> {
            override fun onChanged(it: Boolean) {
                // The keyboard opens on the code field 200 ms later, posted through that view.
                requireView().findViewById<EditText>(R.id.etPassword).postDelayed(object : Runnable {
                    override fun run() {
                        KeyboardUtils.showSoftInput(requireView().findViewById<EditText>(R.id.etPassword))
                    }
                }, 200)
                requireView().findViewById<TextView>(R.id.tvVerifyCode).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvCountDown).visibility = View.VISIBLE
                // The runnable captures countDown and decrements it on each run. The first run
                // shows 60 and the 60th shows 1. The 61st run finds 0, restores the send button,
                // hides the countdown and cancels the task.
                var countDown = 60
                mCountCancel = TaskUtil.runOnUI(object : Runnable {
                    override fun run() {
                        if (countDown > 0) {
                            // 倒计时中
                            requireView().findViewById<TextView>(R.id.tvCountDown)?.text = countDown.toString()
                            countDown--
                        } else {
                            // 倒计时结束
                            requireView().findViewById<TextView>(R.id.tvVerifyCode)?.visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tvCountDown)?.visibility = View.GONE

                            mCountCancel?.cancel()
                        }
                    }
                }, 0, 1000)
                // The repeating task is bound to this fragment through bindLifecycle.
                mCountCancel?.bindLifecycle(this@SetPhoneFragment)
            }

        })
        mViewModel.isUpdateSuccessLiveData.observe(this, object : Observer<Boolean> {
            override fun onChanged(it: Boolean) {
                // A successful update reuses the back handling, so it always ends on the tab
                // screen.
                onBackPressed()
            }
        })
    }

    /**
     * Back never returns to the previous page: it starts TabActivity, finishes the host activity
     * and returns true.
     */
    override fun onBackPressed(): Boolean {
        TabActivity.start(mActivity)
        mActivity.finish()
        return true
    }
}
