/*
 * A bottom dialog that lets the user pick an image from the gallery or take a photo, and delivers
 * it as a File to the observer set through setObserver. Each source first asks for its permission.
 * A grant launches the system activity for a result, while a denial points the user to the
 * settings screen and closes the dialog. onActivityResult turns the returned Uri into a File,
 * marks success and then always dismisses. The dismiss listener sends null when no file was
 * delivered, so a cancel, a denial or a failed pick all report null.
 */
package com.jalnoza.doujin.widget

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.UriUtils
import com.lib.base.util.FileUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppDialog
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.util.JumpUtil
import java.io.File

class PickImageDialog : AppDialog<AppViewModel>() {

    private var mObserver: Observer<File>? = null
    /**
     * Set before the final dismiss so that the dismiss listener does not follow a delivered file
     * with null.
     */
    private var isSuccess = false
    companion object {
        /**
         * These request codes tell the two results apart in onActivityResult.
         */
        private const val CODE_ALBUM = 1238
        private const val CODE_CAMERA = 1239
    }

    override fun initView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_pick_image, container, false)
    }

    override fun initData() {
        requireView().findViewById<TextView>(R.id.tvAlbum).setOnClickListener {
            PermissionUtils.permission(PermissionConstants.STORAGE)
                .callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        val intent = Intent(Intent.ACTION_PICK)
                        intent.type = MediaStore.Images.Media.CONTENT_TYPE
                        startActivityForResult(intent, CODE_ALBUM)
                    }

                    override fun onDenied() {
                        JumpUtil.toSetting(mActivity, "需要读写手机存储权限，请去系统设置页面开启")
                        dismiss()
                    }
                }).request()
        }
        requireView().findViewById<TextView>(R.id.tvCamera).setOnClickListener {
            PermissionUtils.permission(PermissionConstants.CAMERA)
                .callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        // The target file is created up front and passed as EXTRA_OUTPUT, so the
                        // camera writes the photo there. The result is then read from mCameraUri
                        // rather than from the returned intent.
                        mCameraUri = UriUtils.file2Uri(FileUtil.randomImageFile(true))
                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,mCameraUri)
                        startActivityForResult(intent, CODE_CAMERA)
                    }
                    override fun onDenied() {
                        JumpUtil.toSetting(mActivity, "需要相机权限，请去系统设置页面开启")
                        dismiss()
                    }
                }).request()
        }
        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            dismiss()
        }
        setOnDismissListener {
            if (!isSuccess) {
                mObserver?.onChanged(null)
            }
        }
    }

    internal var mCameraUri: Uri? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result code, such as a cancelled pick, leaves uri null and falls through to
        // dismiss, where null is reported.
        if (resultCode == Activity.RESULT_OK) {
            var uri: Uri? = null
            if (requestCode == CODE_ALBUM && data != null) {
                uri = data.data
            } else if (requestCode == CODE_CAMERA && mCameraUri != null) {
                uri = mCameraUri
            }
            uri?.let {
                isSuccess = true
                mObserver?.onChanged(UriUtils.uri2File(it))
            }
        }
        dismiss()
    }

    fun setObserver(observer: Observer<File>): PickImageDialog {
        mObserver = observer
        return this
    }

    override fun getGravity() = Gravity.BOTTOM

    override fun getAnim() = R.style.dialogAnimBottom

    /**
     * This dialog uses no view model.
     */
    override fun initViewModel(): AppViewModel? {
        return null
    }
}
