/*
 * Shows a horizontal tab strip over a ViewPager of news sub-pages, both built from the label list
 * that the view model publishes. When a tab is tapped, the adapter's observer switches the pager
 * without animation. When the pager is swiped, the tab selection is updated. In both cases the
 * selected tab is then scrolled toward the middle of the strip. Labels are applied only while the
 * tab adapter is still empty, and onResume asks for them again until some arrive.
 */
package com.jalnoza.doujin.modules.tab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.jalnoza.doujin.R
import com.jalnoza.doujin.adapter.CommonFragmentPagerAdapter
import com.jalnoza.doujin.adapter.TabNewsAdapter
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.entity.NewsTabBean
import com.jalnoza.doujin.model.TabNewsViewModel
import com.jalnoza.doujin.modules.news.NewsSubFragment
import kotlinx.android.synthetic.main.fragment_tab_news.*

class TabNewsFragment : AppFragment<TabNewsViewModel>() {
    private lateinit var mTabAdapter: TabNewsAdapter
    private lateinit var mPagerAdapter: CommonFragmentPagerAdapter

    override fun initViewModel(): TabNewsViewModel {
        return ViewModelProvider(this).get(TabNewsViewModel::class.java)
    }

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_tab_news, container, false)
    }

    override fun initData() {
        // Both views stay hidden until the first label result decides which one to show.
        listTab.visibility = View.GONE
        tvNoData.visibility = View.GONE

        mTabAdapter = TabNewsAdapter(mActivity)
        val linearLayoutManager =
            LinearLayoutManager(mActivity)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        listTab.layoutManager = linearLayoutManager
        listTab.adapter = mTabAdapter
        listTab.isNestedScrollingEnabled = false

        mPagerAdapter = CommonFragmentPagerAdapter(childFragmentManager)
        viewPager.adapter = mPagerAdapter

        mTabAdapter.setObserver(object : Observer<Int> {
            override fun onChanged(position: Int?) {
                // This assumes position is non-null and that the adapter has set mSelectItem
                // before it notifies the observer.
                viewPager.setCurrentItem(position!!, false)
                moveToCenter(mTabAdapter.mSelectItem!!)
            }
        })


        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                mTabAdapter.setSelectPosition(position)
                // Centering runs on a later pass of the main thread rather than inside the
                // page-change callback.
                viewPager.post(object : Runnable {
                    override fun run() {
                        moveToCenter(mTabAdapter.mSelectItem!!)
                    }
                })
            }
        })

        mViewModel.newsLabel()
        mViewModel.newsLabelLiveData.observe(this,
            Observer<List<NewsTabBean>> { newsTabBeans ->
                if (mTabAdapter.dataSource.size == 0) {
                    mTabAdapter.dataSource.clear()
                    mTabAdapter.dataSource.addAll(newsTabBeans)
                    mTabAdapter.notifyDataSetChanged()


                    mPagerAdapter.getFragmentList().clear()
                    for (i in mTabAdapter.dataSource.indices) {
                        val bean = mTabAdapter.dataSource[i]
                        mPagerAdapter.getFragmentList().add(
                            NewsSubFragment.newInstance(
                                bean.id,
                                i == 0
                            )
                        )
                    }
                    mPagerAdapter.notifyDataSetChanged()
                    // With the limit equal to the page count, every page fragment is kept alive
                    // instead of being recreated.
                    viewPager.offscreenPageLimit = mPagerAdapter.getFragmentList().size

                }

                // This runs on every emission, so an empty first result shows the no-data text.
                if (mTabAdapter.dataSource.isEmpty()) {
                    listTab.visibility = View.GONE
                    tvNoData.visibility = View.VISIBLE
                } else {
                    listTab.visibility = View.VISIBLE
                    tvNoData.visibility = View.GONE
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // The request is retried on each resume while no tabs are loaded.
        if (mTabAdapter.dataSource.size==0)
            mViewModel.newsLabel()
    }

    internal fun moveToCenter(itemView: View) {
        // 计算的位置
        val itemLoc = IntArray(2)
        itemView.getLocationOnScreen(itemLoc)
        val itemWidth: Int = itemView.width

        // RecyclerView 的中心
        val rvCenter: Int = listTab.width / 2
        // The shift is the item's screen x plus half its width, minus half the strip width.
        // Example: item at x 300, width 100, strip width 600 gives 300 - 300 + 50 = 50, a 50px
        // scroll right.
        val move = itemLoc[0] - rvCenter + itemWidth / 2
        listTab.smoothScrollBy(move, 0)
    }
}
