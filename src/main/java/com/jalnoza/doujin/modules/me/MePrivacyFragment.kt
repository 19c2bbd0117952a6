/*
 * Privacy settings screen whose only wired action opens the blacklist screen through Navigation.
 * It registers no observers, and the shown code creates its view model without calling anything on
 * it.
 */
package com.jalnoza.doujin.modules.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.lib.base.nav.Navigation
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.model.MePrivacyViewModel
import kotlinx.android.synthetic.main.fragment_me_privacy.*

class MePrivacyFragment : AppFragment<MePrivacyViewModel>() {
    companion object {
        fun newInstance(): MePrivacyFragment {
            return MePrivacyFragment()
        }
    }

    override fun initViewModel(): MePrivacyViewModel {
        return ViewModelProvider(this).get(MePrivacyViewModel::class.java)
    }

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_me_privacy, container, false)
    }

    override fun initData() {
        // jumpFragment receives the class rather than an instance, so newInstance is not used on
        // this path.
        tvBlackList.setOnClickListener {
            Navigation.jumpFragment(mActivity, MeBlackListFragment::class.java)
        }
    }
}
