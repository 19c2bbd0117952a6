/*
 * Shows the signed-in user's avatar, name and phone, and lets the user change the avatar or open
 * the name editor. initData first fills the views from the locally stored User, then wires the
 * clicks and observers. A picked image file goes to the view model's upload, any upload result
 * triggers getUserInfo, and the fetched User is saved locally and shown. onResume also calls
 * getUserInfo, so changes made on other screens appear when this one returns.
 */
package com.jalnoza.doujin.modules.me

import android.os.Bundle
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
import com.jalnoza.doujin.model.MeInfoViewModel
import com.jalnoza.doujin.widget.PickImageDialog
import kotlinx.android.synthetic.main.fragment_me_info.*
import java.io.File

class MeInfoFragment : AppFragment<MeInfoViewModel>() {
    companion object {
        fun newInstance(): MeInfoFragment {
            return MeInfoFragment()
        }
    }

    override fun initViewModel(): MeInfoViewModel {
        return ViewModelProvider(this).get(MeInfoViewModel::class.java)
    }

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_me_info, container, false)
    }

    override fun initData() {
        val user = User.getUser()
        // The default drawable is passed only here as the placeholder; the refresh below passes
        // none.
        GlideUtil.loadImage(ivAvatar, user.avatar, R.drawable.me_photo_default)
        tvName.text = user.name
        tvPhone.text = user.phone
        llAvatar.setOnClickListener {
            PickImageDialog()
                .setObserver(object : Observer<File> {
                    override fun onChanged(file: File?) {
                        // A null file means no image came back, so nothing is uploaded.
                        if (file != null) {
                            mViewModel.uploadImage(file)
                        }
                    }
                })
                .show(childFragmentManager)
        }
        llName.setOnClickListener {
            Navigation.jumpFragment(mActivity, MeUpdateNameFragment::class.java)
        }
        mViewModel.userInfoLiveData.observe(this, object : Observer<User> {
            override fun onChanged(user: User) {
                // Saving the fetched User first keeps later User.getUser() reads, such as the name
                // editor's prefill, in step with what is shown.
                User.updateUser(user)
                GlideUtil.loadImage(ivAvatar, user.avatar)
                tvName.text = user.name
                tvPhone.text = user.phone
            }
        })
        mViewModel.isUploadImageSuccessLiveData.observe(this, object : Observer<Boolean> {
            // The value is not checked, so any emission, including false or null, starts a fresh
            // fetch.
            override fun onChanged(b: Boolean?) {
                mViewModel.getUserInfo()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        mViewModel.getUserInfo()
    }
}
