/*
 * Shows the image preview activity full screen: the status bar is hidden, the navigation bar is
 * made transparent, and the navBar view is sized to match it.
 */
package com.jalnoza.doujin.modules.comm

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import com.blankj.utilcode.util.BarUtils
import com.previewlibrary.GPreviewActivity
import com.jalnoza.doujin.R

class PreviewActivity : GPreviewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        BarUtils.transparentStatusBar(this)
        BarUtils.setStatusBarVisibility(this, false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            BarUtils.setNavBarColor(this, Color.TRANSPARENT)
            // The navBar view is set to the navigation bar's height so content stays clear of the
            // translucent bar.
            findViewById<View>(R.id.navBar).apply {
                layoutParams.height = BarUtils.getNavBarHeight()
            }
        }
    }

    /**
     * The base activity inflates this layout, which contains navBar.
     */
    override fun setContentLayout() = R.layout.activity_preview
}
