/*
 * Lists the user's friends for selection, then either creates a new team from the selected friends
 * or adds them to an existing team. The mode depends on whether a team id arrived under
 * "KEY_STRING"; the no-argument newInstance leaves it null, which means create mode. initData
 * loads friends from NimFriendUtil into the adapter, and the confirm button passes the adapter's
 * mSelectedList to the view model. Results return through two LiveData: a created team opens its
 * team chat and then finishes, while an added member just finishes.
 */
package com.jalnoza.doujin.modules.msg

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.lib.base.nav.FragmentParams
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.jalnoza.doujin.R
import com.jalnoza.doujin.adapter.MsgCreateTeamAdapter
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.model.MsgCreateTeamViewModel
import com.jalnoza.doujin.util.JumpUtil
import com.jalnoza.doujin.util.nim.NimFriendUtil
import kotlinx.android.synthetic.main.fragment_msg_create_team.*

class MsgCreateTeamFragment : AppFragment<MsgCreateTeamViewModel>() {
    companion object {
        fun newInstance(): MsgCreateTeamFragment {
            return MsgCreateTeamFragment()
        }

        fun newInstance(params: FragmentParams<String>): MsgCreateTeamFragment {
            val args = Bundle()
            args.putString("KEY_STRING", params.params)
            val fragment = MsgCreateTeamFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var mFriendsAdapter: MsgCreateTeamAdapter
    // Null or empty selects team creation; any other value is the team that selected friends are
    // added to.
    private var mTeamId: String? = null

    override fun initViewModel(): MsgCreateTeamViewModel {
        return ViewModelProvider(this).get(MsgCreateTeamViewModel::class.java)
    }

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_msg_create_team, container, false)
    }

    override fun initData() {
        mTeamId = arguments?.getString("KEY_STRING")

        mFriendsAdapter = MsgCreateTeamAdapter(mActivity)
        val layoutManager = LinearLayoutManager(mActivity)
        listFriends.layoutManager = layoutManager
        listFriends.adapter = mFriendsAdapter
        listFriends.isNestedScrollingEnabled = false

        val friends = NimFriendUtil.getFriendList()
        // Clearing before addAll keeps a repeated initData call from listing friends twice.
        mFriendsAdapter.dataSource.clear()
        mFriendsAdapter.dataSource.addAll(friends)
        mFriendsAdapter.notifyDataSetChanged()

        //无数据展示
        if (mFriendsAdapter.dataSource.isEmpty()) {
            tvNoData.visibility = View.VISIBLE
        } else {
            tvNoData.visibility = View.GONE
        }

        tvConfirm.setOnClickListener {
            // TextUtils.isEmpty treats both null and "" as no team, so either case falls through
            // to createTeam.
            if (!TextUtils.isEmpty(mTeamId)) {
                mViewModel.addTeamMember(mTeamId!!, mFriendsAdapter.mSelectedList)
            } else {
                mViewModel.createTeam(mFriendsAdapter.mSelectedList)
            }
        }

        // The result's team id is used to open a Team-type chat session for the newly created
        // team.
        mViewModel.createTeamSuccessLiveData.observe(this, Observer { result ->
            JumpUtil.toChat(mActivity, result!!.team.id, SessionTypeEnum.Team)
            // Finishing after the jump removes this screen, so going back does not return to the
            // selection list.
            mActivity.finish()
        })

        mViewModel.addMemberSuccessLiveData.observe(this, Observer {
            mActivity.finish()
        })
    }

}
