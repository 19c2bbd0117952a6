/*
 * Fragment base that puts the host activity's status bar into light mode after the base pre-data
 * step.
 */
package com.jalnoza.doujin.app

import com.blankj.utilcode.util.BarUtils
import com.lib.base.app.BaseFragment

abstract class AppFragment<M : AppViewModel> : BaseFragment<M>() {

    override fun preData() {
        super.preData()
        BarUtils.setStatusBarLightMode(mActivity, true)
    }
}
