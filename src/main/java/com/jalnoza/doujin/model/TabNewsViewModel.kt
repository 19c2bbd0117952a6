/*
 * Loads the news tab labels and stores the list in newsLabelLiveData on success.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.result.AppResult
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.entity.NewsTabBean

class TabNewsViewModel : AppViewModel() {

    val newsLabelLiveData = MutableLiveData<List<NewsTabBean>>()

    fun newsLabel() {
        // The loading argument is null here, unlike the tab models that pass PAGE_LOADING.
        http(
            mApiStores.newsLabel(),
            null,
            object : AppCallback<List<NewsTabBean>>() {
                override fun onHttpSuccess(result: AppResult<List<NewsTabBean>>) {
                    newsLabelLiveData.value = result.data
                }
            }
        )
    }
}
