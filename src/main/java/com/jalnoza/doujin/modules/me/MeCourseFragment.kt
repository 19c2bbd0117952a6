/*
 * Lists the user's courses in a vertical RecyclerView fed by MeCourseViewModel. initData attaches
 * the adapter, asks the view model to load the courses, then observes courseLiveData. Each bean it
 * emits replaces the adapter's rows with bean.list.
 */
package com.jalnoza.doujin.modules.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnoza.doujin.R
import com.jalnoza.doujin.adapter.MeCourseAdapter
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.model.MeCourseViewModel

class MeCourseFragment: AppFragment<MeCourseViewModel>()
{
    private lateinit var mCourseAdapter: MeCourseAdapter

    companion object
    {
        fun newInstance(): MeCourseFragment
        {
            return MeCourseFragment()
        }
    }

    override fun initViewModel(): MeCourseViewModel
    {
        return ViewModelProvider(this).get(MeCourseViewModel::class.java)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        return inflater.inflate(R.layout.fragment_me_course, container, false)
    }

    override fun initData()
    {
        mCourseAdapter = MeCourseAdapter(mActivity)
        val manager = LinearLayoutManager(mActivity)
        view!!.findViewById<RecyclerView>(R.id.listCourse).layoutManager = manager
        view!!.findViewById<RecyclerView>(R.id.listCourse).adapter = mCourseAdapter
        view!!.findViewById<RecyclerView>(R.id.listCourse).isNestedScrollingEnabled = false

        // The request is made before the observer is registered. A LiveData observer still
        // receives the latest value once the fragment's lifecycle is active, so a result that
        // arrives quickly is not lost.
        mViewModel.getCourseList()
        // The fragment is the lifecycle owner, so the observer is removed when the fragment is
        // destroyed.
        mViewModel.courseLiveData.observe(this) { bean ->
            mCourseAdapter.dataSource.clear()
            mCourseAdapter.dataSource.addAll(bean.list)
            mCourseAdapter.notifyDataSetChanged()
        }
    }
}
