/*
 * Shows a looping ad banner above a two-column grid of live rooms, both filled from
 * TabLiveViewModel's LiveData. initData wires the grid, pull-to-refresh and two observers.
 * refreshData asks the view model for ads and rooms, and each emission either rebuilds the banner
 * adapter or replaces the grid data. Banner auto-advance runs as a repeating UI task held in
 * mLoopCancel, which touches, onPause and onResume stop or restart. pageLoading ends the refresh
 * spinner once loading reports false.
 */
package com.jalnoza.doujin.modules.tab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager

import com.blankj.utilcode.util.ConvertUtils
import com.lib.base.util.GlideUtil
import com.lib.base.util.TaskUtil
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.jalnoza.doujin.R
import com.jalnoza.doujin.adapter.CommonLoopPagerAdapter
import com.jalnoza.doujin.adapter.TabLiveAdapter
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.entity.LiveAdBean
import com.jalnoza.doujin.entity.LiveListBean
import com.jalnoza.doujin.model.TabLiveViewModel
import com.jalnoza.doujin.util.FixedSpeedScroller
import com.jalnoza.doujin.util.JumpUtil
import kotlinx.android.synthetic.main.fragment_tab_live.*

class TabLiveFragment : AppFragment<TabLiveViewModel>() {
    // Stays null until the first non-empty ad list arrives, which is what stops startLoopPager
    // from scheduling before there is a banner to page.
    var mAdAdapter: CommonLoopPagerAdapter? = null
    private lateinit var mLiveAdapter: TabLiveAdapter

    // Handle for the running auto-advance task, null when none is scheduled.
    private var mLoopCancel: TaskUtil.TaskCancel? = null
    override fun initViewModel(): TabLiveViewModel {
        return ViewModelProvider(this).get(TabLiveViewModel::class.java)
    }

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tab_live, container, false)
    }

    override fun initData() {
        tvNoData.visibility = View.GONE

        mLiveAdapter = TabLiveAdapter(mActivity)
        val manager = GridLayoutManager(mActivity, 2)
        listRoom.layoutManager = manager
        listRoom.adapter = mLiveAdapter
        listRoom.isNestedScrollingEnabled = false  //关闭嵌套滑动

        refreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshData()
            }
        })
        mViewModel.adsLiveData.observe(this, object : Observer<List<LiveAdBean>> {
            override fun onChanged(list: List<LiveAdBean>) {
                // An empty list only hides the banner; it leaves any earlier mAdAdapter and
                // running loop untouched.
                if (list.isEmpty()) {
                    viewPager.visibility = View.GONE
                    return
                }
                viewPager.visibility = View.VISIBLE
                FixedSpeedScroller.controlViewPagerSpeed(mActivity, viewPager, 500)

                val listener = object : CommonLoopPagerAdapter.OnCreateViewListener {
                    override fun onCreateView(position: Int): View {
                        // The modulo maps any page index onto the ads, so indexes past the end
                        // repeat the list; e.g. with 3 ads, page 7 shows list[1].
                        val adBean = list[position % list.size]
                        val view =
                            layoutInflater.inflate(R.layout.adapter_live_ad, viewPager, false)

                        val ivAdImage = view.findViewById<ImageView>(R.id.ivAdImage)
                        GlideUtil.loadImage(ivAdImage, adBean.image)

                        view.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // Each page captures its own adBean, so a tap opens that ad's url.
                                JumpUtil.toWeb(mActivity, adBean.url)
                            }
                        })
                        return view
                    }

                }
                mAdAdapter = CommonLoopPagerAdapter(listener)
                // Height follows a 375:137 ratio of the current width; e.g. a 1080 px wide pager
                // gets 1080 * 137 / 375 = 394.56, truncated to 394 px.
                viewPager.layoutParams.height = (viewPager.width * 137f / 375f).toInt()
                viewPager.adapter = mAdAdapter
                viewPager.offscreenPageLimit = 3
                viewPager.pageMargin = ConvertUtils.dp2px(10f)


                // Pauses auto-advance while a finger is down or moving and restarts it on release
                // or cancel; returning false leaves the ViewPager's own swipe handling in effect.
                viewPager.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                        when (event?.action) {
                            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                                stopLoopPager()
                            }
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                                startLoopPager()
                            }
                        }
                        return false
                    }
                })
                //广告轮播
                startLoopPager()
            }
        })

        mViewModel.liveListLiveData.observe(this, object : Observer<LiveListBean> {
            override fun onChanged(bean: LiveListBean) {
                // Replaces the whole grid content with the new list rather than appending, then
                // shows tvNoData only when the result is empty.
                mLiveAdapter.dataSource.clear()
                mLiveAdapter.dataSource.addAll(bean.list)
                mLiveAdapter.notifyDataSetChanged()
                if (mLiveAdapter.dataSource.isEmpty()) {
                    tvNoData.visibility = View.VISIBLE
                } else {
                    tvNoData.visibility = View.GONE
                }
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Reloads ads and rooms each time the tab resumes, then restarts the loop, which returns
        // at once if no ads have arrived yet.
        refreshData()
        startLoopPager()
    }

    override fun onPause() {
        super.onPause()
        stopLoopPager()
    }

    private fun refreshData() {
        mViewModel.getAds()
        mViewModel.getRoomList()
    }

    /**
     * 广告轮播
     */
    public fun startLoopPager() {
        // Cancelling first keeps at most one task in mLoopCancel, so repeated calls from touch-up,
        // onResume and the ads observer do not stack timers.
        stopLoopPager()
        if (mAdAdapter == null) {
            return
        }
        mLoopCancel = TaskUtil.runOnUI(object : Runnable {
            override fun run() {
                // Advances one page per run; together with the modulo in onCreateView, this cycles
                // through the ads without jumping back to page 0.
                viewPager.currentItem = viewPager.currentItem + 1
            }
        }, 2000, 3500)

        mLoopCancel?.bindLifecycle(this)
    }

    /**
     * 停止广告轮播
     */
    fun stopLoopPager() {
        mLoopCancel?.cancel()
        mLoopCancel = null
    }

    override fun pageLoading(isLoading: Boolean) {
        super.pageLoading(isLoading)
        // Only the end of a load finishes the pull-to-refresh animation, whichever caller started
        // the load.
        if (!isLoading) {
            refreshLayout.finishRefresh()
        }
    }
}
