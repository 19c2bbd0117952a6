/*
 * Loads one page of news for a label and publishes the page body to observers.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.result.AppResult
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.entity.NewsSubBean

// 新闻页面
class NewsSubViewModel : AppViewModel() {

    val newsPageLiveData = MutableLiveData<NewsSubBean>()

    fun newsPage(labelId: String, pageNo: Int, eIndex: Int) {
        // The page size is fixed at 10; labelId, pageNo and eIndex pass through unchanged, and
        // only a successful response updates the LiveData.
        http(mApiStores.newsPage(labelId, pageNo, 10, eIndex), PAGE_LOADING, object : AppCallback<NewsSubBean>() {
            override fun onHttpSuccess(result: AppResult<NewsSubBean>) {
                newsPageLiveData.value = result.data
            }
        })
    }

}
