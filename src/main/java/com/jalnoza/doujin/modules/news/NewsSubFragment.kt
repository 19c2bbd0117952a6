package com.jalnoza.doujin.modules.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.jalnoza.doujin.R
import com.jalnoza.doujin.adapter.NewsSubAdapter
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.model.NewsSubViewModel

class NewsSubFragment : AppFragment<NewsSubViewModel>(){

    companion object{
        /**
         * labelId is stored under "KEY_STRING", the key initData reads back.
         */
        fun newInstance(labelId:String,isPreload:Boolean):NewsSubFragment{
            val bundle = Bundle()
            bundle.putString("KEY_STRING",labelId)
            bundle.putBoolean("isPreload",isPreload)
            val newsSubFragment = NewsSubFragment()
            newsSubFragment.arguments = bundle
            return newsSubFragment
        }
    }

    private lateinit var mLabelId:String
    private var mPageNo = 1
    private var mEIndex = 0
    private lateinit var mNewsAdapter: NewsSubAdapter

    override fun initViewModel(): NewsSubViewModel {
        return ViewModelProvider(this).get(NewsSubViewModel::class.java)
    }

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_news_sub,container,false)
    }

    override fun initData() {
        // A missing argument or bundle gives an empty label id rather than leaving the lateinit
        // unset.
        mLabelId=arguments?.getString("KEY_STRING","")?:""
        requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
        mNewsAdapter = NewsSubAdapter(mActivity)
        requireView().findViewById<RecyclerView>(R.id.listNews).layoutManager = LinearLayoutManager(mActivity)
        requireView().findViewById<RecyclerView>(R.id.listNews).adapter = mNewsAdapter
        requireView().findViewById<RecyclerView>(R.id.listNews).isNestedScrollingEnabled=false
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                mPageNo = 1
                mEIndex = 0
                mViewModel.newsPage(mLabelId,mPageNo,mEIndex)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                mPageNo++
                mViewModel.newsPage(mLabelId,mPageNo,mEIndex)
            }

        })
        if (arguments!=null && arguments!!.getBoolean("isPreload")) {
            mViewModel.newsPage(mLabelId,mPageNo,mEIndex)
        }
        mViewModel.newsPageLiveData.observe(this, Observer{
            // The eIndex from each response is kept and sent with the next page request, so paging
            // continues from where the server left off.
            mEIndex = it.eIndex
            // Page 1 is either a pull-to-refresh or the first load, so the list is replaced rather
            // than appended; later pages append to what is already shown.
            if (mPageNo == 1){
                mNewsAdapter.dataSource.clear()
            }
            mNewsAdapter.dataSource.addAll(it.news)
            mNewsAdapter.notifyDataSetChanged()
            // A page with fewer than 10 items is taken as the last one, so load-more is turned off
            // until the next refresh re-enables it.
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(it.news.size >=10)
            if (mNewsAdapter.dataSource.isEmpty()){
                requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
            }else{
                requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // An empty list on resume triggers a fresh first-page load. This covers fragments created
        // with isPreload false, which load nothing in initData.
        if (mNewsAdapter.dataSource.size == 0) {
            mPageNo = 1
            mEIndex = 0
            mViewModel.newsPage(mLabelId,mPageNo,mEIndex)
        }
    }

    override fun pageLoading(isLoading: Boolean) {
        super.pageLoading(isLoading)
        if (!isLoading){
            // mPageNo tells which gesture started the request, so the matching spinner is stopped;
            // finishing the wrong one would leave the other spinning.
            if (mPageNo == 1){
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }else{
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            }
        }
    }

}
