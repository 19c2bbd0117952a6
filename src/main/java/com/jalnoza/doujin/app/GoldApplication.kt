/*
 * Application entry point. It runs one-time setup and tracks whether the app is in the foreground.
 * Refresh defaults, HTTP, image preview loading, the crash screen and the status listener are set
 * up only in the main process. The IM SDK is initialized in every process. The static isBackground
 * flag is updated by the app-status callbacks that are registered here.
 */
package com.jalnoza.doujin.app

import android.app.Activity
import cat.ereza.customactivityoncrash.config.CaocConfig
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.Utils
import com.lib.base.app.BaseApplication
import com.netease.nimlib.sdk.util.NIMUtil
import com.previewlibrary.ZoomMediaLoader
import com.jalnoza.doujin.modules.comm.CrashErrorActivity
import com.jalnoza.doujin.util.GPreviewUtil

class GoldApplication : BaseApplication(), Utils.OnAppStatusChangedListener {

    override fun onCreate() {
        super.onCreate()
        // onCreate runs once in every process the app starts, so this check keeps UI and network
        // setup to the main process. ConfigIM.init sits outside it and runs in each process.
        if (NIMUtil.isMainProcess(this)) {
            AppUtils.registerAppStatusChangedListener(this)
            //全局配置Refresh
            ConfigRefresh.init()
            //初始化网络请求框架
            ConfigHttp.init()
            ZoomMediaLoader.getInstance().init(GPreviewUtil.GPreviewLoader())
            CaocConfig.Builder.create()
                .errorActivity(CrashErrorActivity::class.java)
                .apply()
        }
        // 云信 初始化
        ConfigIM.init(this)
    }

    override fun onForeground(activity: Activity) {
        isBackground = false
    }

    override fun onBackground(activity: Activity) {
        isBackground = true
    }

    companion object {

        /**
         * Returns the base class's mInstance, cast to this subclass.
         */
        val self: GoldApplication
            get() = mInstance as GoldApplication

        // 程序是否在后台运行
        var isBackground = false

    }
}
