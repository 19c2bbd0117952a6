/*
 * Activities built on this base get a light-mode status bar after the base pre-data step.
 */
package com.jalnoza.doujin.app

import com.blankj.utilcode.util.BarUtils
import com.lib.base.app.BaseActivity

abstract class AppActivity<M : AppViewModel> : BaseActivity<M>() {
    override fun preData() {
        super.preData()
        BarUtils.setStatusBarLightMode(this, true)
    }
}
