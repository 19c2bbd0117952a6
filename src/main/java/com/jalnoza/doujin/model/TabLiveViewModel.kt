/*
 * Loads two data sets for the live tab: getAds fetches the ad list and getRoomList fetches the
 * room listing, each through http with PAGE_LOADING. Each success callback stores result.data
 * unchanged in its own LiveData, so the two requests are independent and may finish in either
 * order.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.lib.base.http.callback.AppCallback
import com.lib.base.http.result.AppResult
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.entity.LiveAdBean
import com.jalnoza.doujin.entity.LiveListBean

class TabLiveViewModel : AppViewModel() {

    val adsLiveData = MutableLiveData<List<LiveAdBean>>()
    val liveListLiveData = MutableLiveData<LiveListBean>()

    fun getAds() {
        http(
            mApiStores.getAds(),
            PAGE_LOADING, object : AppCallback<List<LiveAdBean>>() {
                override fun onHttpSuccess(result: AppResult<List<LiveAdBean>>) {
                    adsLiveData.value = result.data
                }
            }
        )
    }

    fun getRoomList() {
        http(
            mApiStores.getRoomList(),
            PAGE_LOADING, object : AppCallback<LiveListBean>() {
                override fun onHttpSuccess(result: AppResult<LiveListBean>) {
                    liveListLiveData.value = result.data
                }
            }
        )
    }
}
