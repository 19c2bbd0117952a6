/*
 * Configures and tears down WebViews. initSettings applies display, JavaScript, storage and zoom
 * settings. destroyWebView detaches and destroys a view, and clearCache wipes cache, form data,
 * history and cookies. destroyWebView must be the last call made on a given view, since it ends
 * with destroy().
 */
package com.jalnoza.doujin.util

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebSettings
import android.webkit.WebView

object WebViewSettings {

    fun initSettings(webView: WebView) {
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.setOverScrollMode(View.OVER_SCROLL_ALWAYS)
        // 设置背景颜色 透明
        webView.setBackgroundColor(Color.TRANSPARENT)
        // 设置滚动条
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)

        webView.let {
            // The tag is appended with no separator, so a user agent ending in "Safari/537.36"
            // becomes "Safari/537.36mulacar", a suffix page or server code can match on.
            it.settings.userAgentString = it.settings.userAgentString + "mulacar"
            // 与js交互
            it.settings.javaScriptEnabled = true
            // 启用DOM存储
            it.settings.domStorageEnabled = true
            // 使用wide viewport的HTML的meta标签
            it.settings.useWideViewPort = true
            // 允许js自动打开窗口
            it.settings.setJavaScriptCanOpenWindowsAutomatically(true)
            // 缩放至屏幕大小
            it.settings.loadWithOverviewMode = true
            // 支持缩放
            it.settings.setSupportZoom(true)
            // 使用内置缩放控制
            it.settings.builtInZoomControls = true
            // 不显示webView缩放按钮
            it.settings.displayZoomControls = false
            //设置加载出来的页面的缓存模式
            it.settings.cacheMode = WebSettings.LOAD_DEFAULT
            //https网页不加载http内容
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                // Applied only on API 21 and above; there http subresources on an https page are
                // blocked.
                it.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
    }

    //防止内存泄露
    fun destroyWebView(webView: WebView?) {
        // A null view is ignored, so callers may pass an unset field; the view is detached from
        // its parent before anything else.
        if (webView == null) return
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.stopLoading()
        webView.clearView()
        webView.removeAllViewsInLayout()
        webView.removeAllViews()
        webView.webViewClient = null
        webView.webChromeClient = null
        webView.setDownloadListener(null)
        // Only the interface registered under the name "android" is removed.
        webView.removeJavascriptInterface("android")
        webView.settings.javaScriptEnabled = false
        // destroy() comes last because a WebView must not be used after it.
        webView.destroy()
    }

    //清除缓存
    fun clearCache(webView: WebView) {
        webView.clearCache(true)
        webView.clearFormData()
        webView.clearHistory()
        // API 22 and above remove cookies asynchronously with a null callback, so completion is
        // not awaited, then flush to storage; older versions wrap the removal calls in a
        // CookieSyncManager sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            val cookieSyncManager = CookieSyncManager.createInstance(webView.context)
            cookieSyncManager.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncManager.stopSync()
            cookieSyncManager.sync()
        }
    }

}
