/*
 * Bridges a WebFragment's WebView to app UI. Popup windows open as new WebFragment screens, and
 * load progress and page titles go to the fragment. JavaScript alert and confirm calls, and camera
 * or microphone requests, become non-cancelable MessageDialogs. File-input requests open
 * PickImageDialog, and the WebView's callback is kept in one of two fields until the picker
 * reports a file. The Uri is then delivered and the field is cleared.
 */
package com.jalnoza.doujin.util

import android.net.Uri
import android.os.Message
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.UriUtils
import com.lib.base.nav.FragmentParams
import com.lib.base.nav.Navigation
import com.jalnoza.doujin.entity.WebParams
import com.jalnoza.doujin.modules.comm.WebFragment
import com.jalnoza.doujin.widget.MessageDialog
import com.jalnoza.doujin.widget.PickImageDialog
import java.io.File

class WebViewChromeClient(private val mFragment: WebFragment) : WebChromeClient() {

    /**
     * Pending single-Uri callback set by the openFileChooser overloads; cleared after one
     * delivery.
     */
    private var mUploadFile: ValueCallback<Uri>? = null
    /**
     * Pending multi-Uri callback set by onShowFileChooser; when set, it takes precedence over
     * mUploadFile in openFileChooseProcess.
     */
    private var mUploadFiles: ValueCallback<Array<Uri>>? = null

    init {
        // Dereferenced with !!, so the fragment's webView must exist before this client is
        // constructed; multiple-window support is what lets WebView call onCreateWindow.
        val settings = mFragment.webView!!.settings
        settings.setSupportMultipleWindows(true)
        settings.setJavaScriptCanOpenWindowsAutomatically(true)
    }

    /**
     * webView打开新窗口
     */
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // This WebView is never added to a layout; it only catches the popup's navigation.
        val newWebView = WebView(mFragment.mActivity)
        newWebView.setWebViewClient(object : WebViewClient() {
            // Any URL the popup tries to load opens as a new WebFragment, and returning true keeps
            // the hidden WebView from loading it.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                LogUtils.e("shouldOverrideUrlLoading(新窗口)-->$url")
                Navigation.jumpFragment(mFragment.mActivity, WebFragment::class.java, FragmentParams(WebParams(url)))
                return true
            }
        })
        (resultMsg.obj as WebView.WebViewTransport).webView = newWebView
        resultMsg.sendToTarget()
        return true
    }

    //窗口关闭时回调
    override fun onCloseWindow(window: WebView) {
        //关闭当前窗口
        mFragment.mActivity.finish()
    }

    /**
     * 网页加载进度
     */
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        mFragment.setProgressBar(newProgress)
    }

    /**
     * 网页title
     */
    override fun onReceivedTitle(view: WebView, title: String) {
        mFragment.setWebTitle(title)
    }

    /**
     * 点击js的alert
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // Returning true keeps the page waiting until result is confirmed, which only the dialog's
        // confirm button does.
        if (message != null) {
            MessageDialog.newInstance(object : MessageDialog.MessageListener() {
                override fun onInit(dialog: MessageDialog) {
                    // Non-cancelable so the dialog cannot be dismissed without resolving the
                    // JavaScript result.
                    dialog.isCancelable = false
                    // An alert offers a single button, so the cancel view is hidden.
                    dialog.setContentText(message).hideCancelView()
                }

                override fun onConfirm(dialog: MessageDialog) {
                    result?.confirm()
                    super.onConfirm(dialog)
                }
            }).show(mFragment)
        }
        return true
    }

    /**
     * 点击js的confirm
     */
    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        if (message != null) {
            MessageDialog.newInstance(object : MessageDialog.MessageListener() {
                override fun onInit(dialog: MessageDialog) {
                    dialog.isCancelable = false
                    dialog.setContentText(message)
                }

                override fun onConfirm(dialog: MessageDialog) {
                    result?.confirm()
                    super.onConfirm(dialog)
                }

                // Cancel makes JavaScript confirm() return false.
                override fun onCancel(dialog: MessageDialog) {
                    result?.cancel()
                    super.onCancel(dialog)
                }
            }).show(mFragment)
        }
        return true
    }

    /**
     * The user's choice decides the whole request: confirm grants every requested resource, cancel
     * denies them all.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        // android 5.0以上，默认拒绝，需要允许访问周边摄像头等权限（由用户确认）
        MessageDialog.newInstance(object : MessageDialog.MessageListener() {
            override fun onInit(dialog: MessageDialog) {
                dialog.isCancelable = false
                dialog.setContentText("${request.origin} 请求访问摄像头或麦克风等设备，是否允许？")
            }

            override fun onConfirm(dialog: MessageDialog) {
                request.grant(request.resources)
                super.onConfirm(dialog)
            }

            override fun onCancel(dialog: MessageDialog) {
                request.deny()
                super.onCancel(dialog)
            }
        }).show(mFragment)
    }

    /**
     * 选择文件
     */
    fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?) {
        // Every overload stores the single-Uri callback and shares one picker flow with
        // onShowFileChooser.
        mUploadFile = uploadMsg
        openFileChooseProcess()
    }

    fun openFileChooser(uploadMsg: ValueCallback<Uri>?) {
        mUploadFile = uploadMsg
        openFileChooseProcess()
    }

    override fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
        mUploadFile = uploadMsg
        openFileChooseProcess()
    }

    /**
     * Returning true commits to calling filePathCallback later; FileChooserParams is not
     * consulted, so at most one file comes back.
     */
    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        mUploadFiles = filePathCallback
        openFileChooseProcess()
        return true
    }

    private fun openFileChooseProcess() {
        PickImageDialog().setObserver(object : Observer<File> {
            override fun onChanged(file: File?) {
                // A null file becomes a null Uri, which answers the page's request with no
                // selection.
                val uri = if (file != null) UriUtils.file2Uri(file) else null
                if (mUploadFiles != null) {
                    // The multi callback receives a one-element array, or null when there is no
                    // file.
                    mUploadFiles!!.onReceiveValue(if (uri != null) arrayOf(uri) else null)
                    // Cleared so a later picker event cannot deliver to the same callback twice.
                    mUploadFiles = null
                } else if (mUploadFile != null) {
                    mUploadFile!!.onReceiveValue(uri)
                    mUploadFile = null
                }
            }
        }).show(mFragment)
    }

}
