/*
 * Crash screen that shows the error details carried in the launching intent and lets the user
 * restart the app or copy the log. The text and the restart config are both read from that intent
 * through CustomActivityOnCrash.
 */
package com.jalnoza.doujin.modules.comm

import android.os.Bundle
import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import com.lib.base.util.ShareUtil
import com.lib.base.util.ToastUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppActivity
import com.jalnoza.doujin.app.AppViewModel
import kotlinx.android.synthetic.main.activity_crash_error.*

class CrashErrorActivity : AppActivity<AppViewModel>() {

    override fun initViewModel(): AppViewModel ? = null

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_crash_error)
    }

    override fun initData() {
        tvErrorLog.text = CustomActivityOnCrash.getAllErrorDetailsFromIntent(mActivity, intent)
        tvRestart.setOnClickListener {
            val config = CustomActivityOnCrash.getConfigFromIntent(intent)
            // When the intent carries no config, the restart button does nothing.
            if (config != null) CustomActivityOnCrash.restartApplication(mActivity, config)
        }
        tvCopy.setOnClickListener {
            ShareUtil.copy(mActivity, tvErrorLog.text.toString())
            ToastUtil.show("复制成功")
        }
    }

}
