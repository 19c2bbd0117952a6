/*
 * Shows a bottom dialog that cannot be dismissed, downloads an app update and installs it.
 * initData reads the AppUpdateBean that newInstance stored, labels the version and asks
 * AppDownloadViewModel to fetch the APK. It then observes two LiveData streams: progress drives
 * the percentage text and bar, and the finished file starts installation and closes every
 * activity.
 */
package com.jalnoza.doujin.widget

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppDialog
import com.jalnoza.doujin.entity.AppUpdateBean
import com.jalnoza.doujin.model.AppDownloadViewModel

class AppDownloadDialog : AppDialog<AppDownloadViewModel>() {

    companion object {
        /**
         * The bean travels in the fragment arguments, so it is still readable in initData after
         * the fragment is recreated.
         */
        fun newInstance(bean: AppUpdateBean) = AppDownloadDialog().apply {
            arguments = Bundle().apply {
                putSerializable("AppUpdateBean", bean)
            }
        }
    }

    private lateinit var mBean: AppUpdateBean

    /**
     * The ViewModel is scoped to this dialog fragment, so download state lives as long as the
     * dialog.
     */
    override fun initViewModel(): AppDownloadViewModel {
        return ViewModelProvider(this).get(AppDownloadViewModel::class.java)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.dialog_app_download, container, false)

    override fun initData() {
        isCancelable = false

        if (arguments != null) {
            mBean = arguments?.getSerializable("AppUpdateBean") as AppUpdateBean
            requireView().findViewById<TextView>(R.id.tvDownloadVersion).text = "V${mBean.versionName}"
        }

        // newInstance always sets the arguments, so the lateinit mBean is assigned above before
        // the download call reads it.
        mViewModel.downloadApkFile(mBean)

        mViewModel.progressLiveData.observe(this) {
            // Progress arrives as a whole percent: a value of 42 shows "42%" and sets the bar to
            // 42.
            requireView().findViewById<TextView>(R.id.tvDownloadRate).text = "$it%"
            requireView().findViewById<ProgressBar>(R.id.vDownloadProgress).progress = it
        }
        mViewModel.fileLiveData.observe(this) {
            AppUtils.installApp(it)
            ActivityUtils.finishAllActivities()
        }
    }

    override fun getGravity() = Gravity.BOTTOM
}
