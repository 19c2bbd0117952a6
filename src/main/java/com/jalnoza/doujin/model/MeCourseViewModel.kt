/*
 * Fetches the course list and posts the response data to courseLiveData for observers.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.result.AppResult
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.entity.MeCourseBean

class MeCourseViewModel : AppViewModel() {

    val courseLiveData = MutableLiveData<MeCourseBean>()

    /**
     * No loading indicator is passed to http, so the fetch runs without DATA_LOADING. A failure
     * posts nothing.
     */
    fun getCourseList() {
        http(mApiStores.getCourseList(), object : AppCallback<MeCourseBean>() {
            override fun onHttpSuccess(result: AppResult<MeCourseBean>) {
                courseLiveData.value = result.data
            }
        })
    }

}
