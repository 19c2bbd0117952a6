/*
 * Downloads an update file into a randomly named file under the configured download path, asking
 * the server only for the bytes after those already on disk. Progress reaches progressLiveData as
 * a percentage and the saved file reaches fileLiveData, both on the UI thread. Network failures
 * and save errors rerun the download after 3000 ms.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.ThreadUtils
import com.lib.base.http.Http
import com.lib.base.http.callback.ResponseBodyCallback
import com.lib.base.http.core.HttpClient
import com.lib.base.http.core.HttpUtil
import com.lib.base.http.interceptor.ProgressInterceptor
import com.lib.base.http.progress.ProgressListener
import com.lib.base.http.result.HttpFailure
import com.lib.base.http.result.HttpStatus
import com.lib.base.util.TaskUtil
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.app.GoldApiStores
import com.jalnoza.doujin.entity.AppUpdateBean
import java.io.File
import java.util.LinkedHashMap
import java.util.UUID
import okhttp3.ResponseBody

class AppDownloadViewModel : AppViewModel() {

    private val mFile : File
    val fileLiveData = MutableLiveData<File>()
    val progressLiveData = MutableLiveData<Int>()


    init {
        // File.length() is 0 while the file doesn't exist, so the first request starts at byte 0.
        mFile = File(Http.config().downloadPath, UUID.randomUUID().toString())
    }


    fun downloadApkFile(bean: AppUpdateBean) {
        // resume from what is already on disk
        val length = mFile.length()

        val params = LinkedHashMap<String, Any>()
        params["fileMd5"] = bean.fileMd5
        params["fileName"] = bean.fileName
        params["startPoint"] = length
        // Example: fileLen 1000 with 400 bytes on disk asks for 600 bytes starting at 400.
        params["len"] = bean.fileLen - length

        Http.call(
            Http.api(
                GoldApiStores::class.java,
                HttpClient.builder().addInterceptor(
                    ProgressInterceptor(null, object : ProgressListener {
                        override fun onProgress(progress: Long, total: Long, done: Boolean) {
                            // Skips updates with no known total, which with nothing on disk would
                            // divide by zero.
                            if (total == 0L) return
                            // Adds the bytes already on disk to both sides so the percentage
                            // covers the whole file: 400 on disk and 300 of 600 read gives
                            // 700*100/1000 = 70.
                            ThreadUtils.runOnUiThread { progressLiveData.value =  ((progress + length) * 100 / (total + length)).toInt()}
                        }
                    })
                )
            ).versionPackage(params)
        ).enqueue(object : ResponseBodyCallback() {
                override fun onHttpSuccess(body: ResponseBody) {
                    // Saving runs on a new thread because it reads the body stream to the end.
                    Thread(Runnable {
                        try {
                            HttpUtil.saveFile(mFile, body.byteStream(), true)
                            ThreadUtils.runOnUiThread { fileLiveData.value = mFile }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // The retry sends a new request whose startPoint is the file's length
                            // at that time.
                            TaskUtil.run({ downloadApkFile(bean) }, 3000)
                        }
                    }).start()
                }

                override fun onHttpFailure(failure: HttpFailure) {
                    // Only ERROR_NET retries; other failures go to the default handling.
                    if (failure.status == HttpStatus.ERROR_NET) {
                        TaskUtil.run({ downloadApkFile(bean) }, 3000)
                    } else {
                        super.onHttpFailure(failure)
                    }
                }
            })
    }
}
