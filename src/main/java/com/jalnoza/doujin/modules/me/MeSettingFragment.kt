/*
 * Settings screen that shows the app version and routes taps to web pages, the feedback screen or
 * logout. Web pages open through JumpUtil with a URL constant and a page title, and feedback opens
 * through Navigation. Logout runs only after the user confirms in a MessageDialog. No LiveData is
 * observed here.
 */
package com.jalnoza.doujin.modules.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.AppUtils
import com.lib.base.nav.Navigation
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.model.MeSettingViewModel
import com.jalnoza.doujin.util.JumpUtil
import com.jalnoza.doujin.util.UserUtil
import com.jalnoza.doujin.widget.MessageDialog
import kotlinx.android.synthetic.main.fragment_me_setting.*

class MeSettingFragment : AppFragment<MeSettingViewModel>() {
    companion object {
        fun newInstance(): MeSettingFragment {
            return MeSettingFragment()
        }
    }

    override fun initViewModel(): MeSettingViewModel {
        return ViewModelProvider(this).get(MeSettingViewModel::class.java)
    }

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_me_setting, container, false)
    }

    override fun initData() {
        // The version name comes from the installed package, so versionName 1.2.0 shows as "V
        // 1.2.0".
        tvVersion.text = "V " + AppUtils.getAppVersionName()
        tvPrivacy.setOnClickListener {
            JumpUtil.toHttpWeb(mActivity, JumpUtil.url_privacyPolicy, "隐私政策")
        }
        tvService.setOnClickListener {
            JumpUtil.toHttpWeb(mActivity, JumpUtil.url_serviceAgreement, "服务协议")
        }
        tvFeedback.setOnClickListener {
            Navigation.jumpFragment(mActivity, MeFeedbackFragment::class.java)
        }
        tvLogout.setOnClickListener {
            MessageDialog.newInstance(object : MessageDialog.MessageListener() {
                // onInit is where the dialog gets its question text before it is shown.
                override fun onInit(dialog: MessageDialog) {
                    dialog.setContentText("确定要退出登录吗?")
                }

                override fun onConfirm(dialog: MessageDialog) {
                    // Calling super first keeps the base listener's confirm handling before
                    // UserUtil.logout runs with the host activity.
                    super.onConfirm(dialog)
                    UserUtil.logout(mActivity)
                }
            }).show(this)
        }
    }
}
