/*
 * Sets process-wide defaults that SmartRefreshLayout applies to its refresh views: a classic
 * header and footer whose finish animation lasts 0 ms, and an initializer that turns
 * pull-to-refresh on and load-more off. The application's main-process startup calls init.
 */
package com.jalnoza.doujin.app

import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

object ConfigRefresh {

    fun init() {
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, layout ->
            ClassicsHeader(context).setFinishDuration(0)
        }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, layout ->
            ClassicsFooter(context).setFinishDuration(0)
        }
        SmartRefreshLayout.setDefaultRefreshInitializer { context, layout ->
            layout.setEnableRefresh(true)//是否启用下拉刷新功能
            layout.setEnableLoadMore(false)//是否启用上拉加载功能
            // Auto load-more and the settings below it only take effect on layouts that turn
            // load-more back on, because the line above disables it by default.
            layout.setEnableAutoLoadMore(true)//滚动到底部时自动加载更多
            layout.setEnableLoadMoreWhenContentNotFull(true)//是否在列表不满一页时候开启上拉加载功能
            layout.setEnableFooterFollowWhenNoMoreData(false)//没有更多数据时底部不跟随内容
            layout.setEnableOverScrollBounce(false)//是否开启越界回弹功能
        }
    }

}
