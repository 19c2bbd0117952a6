/*
 * Shows one course's name and its entries, taken entirely from the MeCourseItem passed in when the
 * fragment is created. newInstance stores the item as a Serializable under KEY_OBJECT. initData
 * reads it back, sets the title, sets up a vertical RecyclerView and fills the adapter once from
 * the item's list. Nothing is requested through the view model here.
 */
package com.jalnoza.doujin.modules.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lib.base.nav.FragmentParams
import com.jalnoza.doujin.R
import com.jalnoza.doujin.adapter.MeCourseInfoAdapter
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.entity.MeCourseItem
import com.jalnoza.doujin.model.MeCourseInfoViewModel

class MeCourseInfoFragment: AppFragment<MeCourseInfoViewModel>()
{
    /**
     * Set from the arguments in initData; the fragment has no other source for it.
     */
    private lateinit var mCourseItem: MeCourseItem
    private lateinit var mCourseAdapter: MeCourseInfoAdapter

    companion object
    {
        fun newInstance(params: FragmentParams<MeCourseItem>): MeCourseInfoFragment
        {
            val bundle = Bundle()
            // This key must match the one read back in initData.
            bundle.putSerializable("KEY_OBJECT", params.params)
            return MeCourseInfoFragment().apply {
                arguments = bundle
            }
        }
    }

    override fun initViewModel(): MeCourseInfoViewModel
    {
        return ViewModelProvider(this).get(MeCourseInfoViewModel::class.java)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        return inflater.inflate(R.layout.fragment_me_course_info, container, false)
    }

    override fun initData()
    {
        // If there are no arguments, the null value fails the cast to the non-null MeCourseItem
        // and throws, so the fragment must be built through newInstance.
        mCourseItem = arguments?.getSerializable("KEY_OBJECT") as MeCourseItem
        view!!.findViewById<TextView>(R.id.tvTitle).text = mCourseItem.name
        mCourseAdapter = MeCourseInfoAdapter(mActivity)
        val manager = LinearLayoutManager(mActivity)
        view!!.findViewById<RecyclerView>(R.id.listCourseInfo).layoutManager = manager
        view!!.findViewById<RecyclerView>(R.id.listCourseInfo).adapter = mCourseAdapter
        view!!.findViewById<RecyclerView>(R.id.listCourseInfo).isNestedScrollingEnabled = false

        // The adapter is filled once without clearing, since initData creates a fresh adapter just
        // above.
        mCourseAdapter.dataSource.addAll(mCourseItem.list)
        mCourseAdapter.notifyDataSetChanged()
    }
}
