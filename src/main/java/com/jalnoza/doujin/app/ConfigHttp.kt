/*
 * Configures the shared Http client and supplies the app-level hooks it calls back into. init
 * creates one private instance and registers it as both the loading provider and the app config,
 * alongside the debug flag, base URL and params interceptor, so it has to run before requests
 * depend on these settings. The hooks read the current User for id and login mark, trim the
 * version name, log the user out on a conflicting login, and show result toasts only while the app
 * is in the foreground.
 */
package com.jalnoza.doujin.app

import android.content.Context
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.lib.base.http.Http
import com.lib.base.http.core.HttpConfig
import com.lib.base.http.core.HttpLoading
import com.lib.base.http.interceptor.AppParamsInterceptor
import com.lib.base.http.result.AppResult
import com.lib.base.util.ToastUtil
import com.lib.base.widget.LoadingDialog
import com.jalnoza.doujin.entity.User
import com.jalnoza.doujin.util.UserUtil
import com.jalnoza.environment.CommonValues

class ConfigHttp private constructor() :
    HttpConfig.LoadingConfig,
    HttpConfig.AppConfig {

    companion object {
        fun init() {
            val instance = ConfigHttp()
            Http.config().apply {
                debug = AppUtils.isAppDebug()
                baseUrl = CommonValues.SERVER_URL
                paramsInterceptor = AppParamsInterceptor()
                loadingConfig = instance
                appConfig = instance
            }
        }
    }

    override fun newLoading(context: Context): HttpLoading = LoadingDialog(context)

    override fun getUserId(): String = User.getUser().id

    override fun getUserLoginMark(): String = User.getUser().userLoginMark

    /**
     * A version name like 1.2.0_beta yields 1.2.0; with no underscore, or one at index 0, the
     * whole name is returned.
     */
    override fun getVersion(): String = AppUtils.getAppVersionName().let {
        val index = it.indexOf("_")
        if (index > 0) it.substring(0, index) else it
    }

    /**
     * Logout needs an Activity, so nothing happens when there is no top activity.
     */
    override fun conflictLogin() {
        ActivityUtils.getTopActivity()?.let {
            UserUtil.logout(it)
        }
    }

    override fun <T : Any> toast(result: AppResult<T>) {
        if (!GoldApplication.isBackground) {
            ToastUtil.show(result.message)
        }
    }

    override fun getUserIdKey(): String {
        return "customerId"
    }
}
