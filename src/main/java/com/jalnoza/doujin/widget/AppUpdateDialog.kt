/*
 * Presents an available update with its version and release notes, and lets the user confirm or,
 * for optional updates, decline. The bean from the arguments sets the texts and decides whether
 * cancel is shown. Confirming hands the same bean to AppDownloadDialog and closes this one.
 */
package com.jalnoza.doujin.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppDialog
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.entity.AppUpdateBean

class AppUpdateDialog : AppDialog<AppViewModel>() {

    companion object {

        fun newInstance(bean: AppUpdateBean) = AppUpdateDialog().apply {
            arguments = Bundle().apply {
                putSerializable("AppUpdateBean", bean)
            }
        }
    }

    private lateinit var mBean: AppUpdateBean

    override fun initViewModel(): AppViewModel? {
        return null
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.dialog_app_update, container, false)

    override fun initData() {
        // Back presses and outside taps cannot close the dialog, so a forced update, whose cancel
        // button is hidden, cannot be skipped that way.
        isCancelable = false

        if (arguments != null) {
            mBean = arguments?.getSerializable("AppUpdateBean") as AppUpdateBean
            requireView().findViewById<TextView>(R.id.tvUpdateVersion).text = "V${mBean.versionName}"
            requireView().findViewById<TextView>(R.id.tvUpdateContent).text = mBean.content
            requireView().findViewById<TextView>(R.id.tvUpdateCancel).visibility = if (mBean.force) View.GONE else View.VISIBLE
        }
        // The listener is attached even when force hides the button, but a view with GONE
        // visibility gets no clicks.
        requireView().findViewById<TextView>(R.id.tvUpdateCancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.tvUpdateConfirm).setOnClickListener {
            // The download dialog gets the same bean and is shown before this prompt is dismissed.
            AppDownloadDialog.newInstance(mBean).show(mActivity)
            dismiss()
        }
    }
}
