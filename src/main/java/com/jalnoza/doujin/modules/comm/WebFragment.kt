/*
 * Shows a web page inside a fragment: it reads WebParams from the arguments, builds a WebView
 * shortly after start and loads the URL given by Http.baseAppUrl. A custom WebViewClient keeps
 * http and ftp loads in the view and hands other schemes to outside activities, and downloads go
 * out as view intents too. WebViewChromeClient gets this fragment, which offers setProgressBar and
 * setWebTitle. Page scripts reach closeWindow through the "android" bridge. The nullable webView
 * is shared by back handling and the lifecycle overrides, and is destroyed and cleared in
 * onDestroy.
 */
package com.jalnoza.doujin.modules.comm

import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.LogUtils
import com.lib.base.http.Http
import com.lib.base.nav.FragmentParams
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.entity.WebParams
import com.jalnoza.doujin.model.WebViewModel
import com.jalnoza.doujin.util.WebViewChromeClient
import com.jalnoza.doujin.util.WebViewSettings
import kotlinx.android.synthetic.main.fragment_web.*

class WebFragment : AppFragment<WebViewModel>() {
    private lateinit var mParams: WebParams
    private var mChromeClient: WebViewChromeClient? = null

    override fun initViewModel(): WebViewModel = ViewModelProvider(this).get(WebViewModel::class.java)

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun initData() {
        // The key matches the one newInstance writes; if the arguments or the entry are missing,
        // the cast to the non-null WebParams throws.
        mParams = arguments?.getSerializable("WebParams") as WebParams
        tvTitle.text = mParams.title
        // The WebView is created 100 ms later, so webView stays null until then and every use
        // outside this block must null-check it. A screen left by then makes none.
        mRootView.postDelayed({
            if (view == null) return@postDelayed
            webView = WebView(mActivity)
            // Index 0 puts the WebView ahead of any views llContainer already holds.
            llContainer.addView(webView, 0)
            WebViewSettings.initSettings(webView!!)
            setWebViewClient(webView!!)
            setWebChromeClient(webView!!)
            setDownloadListener(webView!!)
            setJavaScriptListener(webView!!)

            webView!!.loadUrl(Http.baseAppUrl(mParams.url))
        }, 100)
    }

    private fun setWebViewClient(webView: WebView) {
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                LogUtils.e("shouldOverrideUrlLoading-->" + url)
                if (TextUtils.isEmpty(url)) return false
                // Store detail links are sent to the app with package com.android.vending; if no
                // activity takes the intent, startActivity throws and false lets the page load in
                // the WebView.
                if (url.startsWith("https://play.google.com/store/apps/details")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.`package` = "com.android.vending"
                        startActivity(intent)
                        return true
                    } catch (ex: java.lang.Exception) {
                        return false
                    }
                }
                if (url.startsWith("baidu")) return true
                // "https" and "ftps" URLs also pass this test, so they load in the view.
                if (!url.startsWith("http") && !url.startsWith("ftp")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (ex: java.lang.Exception) {

                    }
                    // True is returned even when no activity handled the intent, so the WebView
                    // never loads these schemes.
                    return true
                }
                return false
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Refuse to load pages whose certificate is not valid
                handler.cancel()
            }
        }
    }

    private fun setDownloadListener(webView: WebView) {
        webView.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            if (mActivity == null || mActivity.isFinishing) return@DownloadListener
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (e: Exception) {

            }
        })
    }

    private fun setWebChromeClient(webView: WebView) {
        mChromeClient = WebViewChromeClient(this)
        webView.webChromeClient = mChromeClient
    }

    fun setProgressBar(progress: Int) {
        // A value of 100 hides the bar, and the next value below 100 shows it again.
        if (progress == 100) {
            webBar.visibility = View.GONE
        } else {
            if (webBar.visibility == View.GONE) webBar.visibility = View.VISIBLE
            webBar.progress = progress

        }
    }

    fun setWebTitle(title: String?) {
        // A title from the page is used only when the params gave none, and an empty page title
        // never clears it.
        if (TextUtils.isEmpty(mParams.title) && !TextUtils.isEmpty(title)) {
            tvTitle.text = title
        }
    }

    private fun setJavaScriptListener(webView: WebView) {
        // Page scripts see this object as "android", and only methods marked @JavascriptInterface
        // can be called from them.
        webView.addJavascriptInterface(JavaScriptInterface(), "android")
    }

    inner class JavaScriptInterface {
        @JavascriptInterface
        public fun closeWindow() {
            mActivity.finish()
        }

        @JavascriptInterface
        public fun playVideo(url: String) {

        }
    }

    override fun onBackPressed(): Boolean {
        // Back steps through in-page history first; false lets the caller handle the press.
        if (webView?.canGoBack() == true) {
            webView?.goBack()
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    var webView: WebView? = null

    override fun onDestroy() {
        // The reference is cleared after destroying, so the ?. calls in onResume, onPause and
        // onBackPressed do nothing afterwards.
        WebViewSettings.destroyWebView(webView)
        webView = null
        super.onDestroy()
    }

    companion object {
        fun newInstance(params: FragmentParams<WebParams?>): WebFragment {
            val args = Bundle()
            // The key must match the one initData reads back.
            args.putSerializable("WebParams", params.params)
            val fragment = WebFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
