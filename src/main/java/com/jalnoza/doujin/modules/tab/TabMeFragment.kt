/*
 * Shows the signed-in user's avatar, name, account and grade icon, and routes taps to the info,
 * course, privacy and setting screens or to an avatar preview. onResume first paints the stored
 * user, then asks TabMeViewModel for fresh info. The observer writes the result back through
 * User.updateUser before repainting, so updateUI reads from User rather than from the emitted
 * object. Pull-to-refresh is switched off for this page.
 */
package com.jalnoza.doujin.modules.tab

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.lib.base.nav.Navigation
import com.lib.base.util.GlideUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.entity.User
import com.jalnoza.doujin.model.TabMeViewModel
import com.jalnoza.doujin.modules.me.MeCourseFragment
import com.jalnoza.doujin.modules.me.MeInfoFragment
import com.jalnoza.doujin.modules.me.MePrivacyFragment
import com.jalnoza.doujin.modules.me.MeSettingFragment
import com.jalnoza.doujin.util.GPreviewUtil
import com.jalnoza.doujin.util.UserUtil
import kotlinx.android.synthetic.main.fragment_tab_me.*

class TabMeFragment : AppFragment<TabMeViewModel>() {
    override fun initViewModel(): TabMeViewModel {
        return ViewModelProvider(this).get(TabMeViewModel::class.java)
    }

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tab_me, container, false)
    }

    override fun initData() {
        refreshLayout.setEnableRefresh(false)

        ivEdit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Navigation.jumpFragment(mActivity, MeInfoFragment::class.java)
            }
        })
        ivAvatar.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The preview opens only when the stored avatar is non-empty; the !! depends on
                // TextUtils.isEmpty treating null as empty.
                val avatar = User.getUser().avatar
                if (!TextUtils.isEmpty(avatar)) {
                    GPreviewUtil.showImage(mActivity, ivAvatar, avatar!!)
                }
            }
        })
        tvCourse.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Navigation.jumpFragment(mActivity, MeCourseFragment::class.java)
            }
        })
        tvPrivacy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Navigation.jumpFragment(mActivity, MePrivacyFragment::class.java)
            }
        })
        tvSetting.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Navigation.jumpFragment(mActivity, MeSettingFragment::class.java)
            }
        })

        tvCustomerService.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

            }
        })

        mViewModel.userInfoLiveData.observe(this, object : Observer<User> {
            override fun onChanged(user: User) {
                // Storing first matters because updateUI reads User.getUser(), not the user passed
                // to this callback.
                User.updateUser(user)
                updateUI()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Painting the cached user at once keeps the header filled while the request is pending;
        // the observer repaints when the request completes.
        updateUI()
        mViewModel.getUserInfo()
    }

    private fun updateUI() {
        // Every field comes from one User.getUser() snapshot, and the grade is turned into a
        // drawable through UserUtil.getGradeImage.
        val user = User.getUser()

        GlideUtil.loadImage(ivAvatar, user.avatar)

        tvName.setText(user.name)
        tvAccount.setText(user.account)

        //vip等级
        ivMember.setImageResource(UserUtil.getGradeImage(user.grade))
    }
}
