/*
 * Checks for an app update by sending the installed version code to the server and publishing the
 * returned AppUpdateBean to versionLiveData.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.AppUtils
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.result.AppResult
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.entity.AppUpdateBean

class TabViewModel : AppViewModel() {

    val versionLiveData = MutableLiveData<AppUpdateBean>()

    fun versionChecking() {
        // Read from the installed package at call time through AndroidUtilCode's AppUtils.
        val versionCode = AppUtils.getAppVersionCode()
        http(
            mApiStores.versionChecking(versionCode),
            null,
            object : AppCallback<AppUpdateBean>() {
                override fun onHttpSuccess(result: AppResult<AppUpdateBean>) {
                    versionLiveData.value = result.data
                }
            }
        )
    }
}
