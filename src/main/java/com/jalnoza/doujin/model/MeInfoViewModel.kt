/*
 * Loads the customer profile and uploads an avatar image that is compressed before upload,
 * reporting each result through its own LiveData.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.core.HttpParams
import com.lib.base.http.result.AppResult
import com.lib.base.util.FileUtil
import com.lib.base.util.TaskUtil
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.entity.User
import java.io.File

class MeInfoViewModel : AppViewModel() {

    val userInfoLiveData = MutableLiveData<User>()
    val isUploadImageSuccessLiveData = MutableLiveData<Boolean>()

    /**
     * No loading indicator is passed, so the profile loads without DATA_LOADING. A failure posts
     * nothing.
     */
    fun getUserInfo() {
        http(mApiStores.getCustomerInfo(), object : AppCallback<User>() {
            override fun onHttpSuccess(result: AppResult<User>) {
                userInfoLiveData.value = result.data
            }
        })
    }

    /**
     * Compression and the start of the request both run inside TaskUtil.run. The file is
     * compressed with the argument 200, and the compressed file, not the original, is put under
     * the "avatar" key.
     */
    fun uploadImage(file: File) {
        TaskUtil.run {
            val compressFile = FileUtil.compressImageFile(file, 200)
            val params = HttpParams.create().put("avatar", compressFile)

            http(mApiStores.uploadImage(params.params), DATA_LOADING, object : AppCallback<Any>() {
                override fun onHttpSuccess(result: AppResult<Any>) {
                    isUploadImageSuccessLiveData.value = true
                }
            })
        }
    }

}
