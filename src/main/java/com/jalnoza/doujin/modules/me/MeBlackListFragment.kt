/*
 * Shows the user's blacklist in a vertical RecyclerView. initData builds the adapter and attaches
 * it to the list once. onResume reloads the entries from NimFriendUtil.getBlackList each time the
 * fragment resumes, so changes made on other screens appear when the user returns. Because
 * onResume reads the lateinit adapter, initData must have run before the first resume.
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
import com.jalnoza.doujin.adapter.MeBlackListAdapter
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.model.MeBlackListViewModel
import com.jalnoza.doujin.util.nim.NimFriendUtil

class MeBlackListFragment: AppFragment<MeBlackListViewModel>()
{
    /**
     * Assigned only in initData; reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mFriendsAdapter: MeBlackListAdapter

    companion object
    {
        fun newInstance(): MeBlackListFragment
        {
            return MeBlackListFragment()
        }
    }

    override fun initViewModel(): MeBlackListViewModel
    {
        return ViewModelProvider(this).get(MeBlackListViewModel::class.java)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        return inflater.inflate(R.layout.fragment_me_black_list, container, false)
    }

    override fun initData()
    {
        mFriendsAdapter = MeBlackListAdapter(mActivity)
        val manager = LinearLayoutManager(mActivity)
        view!!.findViewById<RecyclerView>(R.id.listFriends).layoutManager = manager
        view!!.findViewById<RecyclerView>(R.id.listFriends).adapter = mFriendsAdapter
        view!!.findViewById<RecyclerView>(R.id.listFriends).isNestedScrollingEnabled = false
    }

    override fun onResume()
    {
        super.onResume()
        val friends = NimFriendUtil.getBlackList()
        // The list is cleared before adding so that repeated resumes replace the rows instead of
        // appending duplicates. An empty blacklist leaves the list empty.
        mFriendsAdapter.dataSource.clear()
        mFriendsAdapter.dataSource.addAll(friends)
        mFriendsAdapter.notifyDataSetChanged()
    }
}
