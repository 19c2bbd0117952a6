/*
 * Shows the members of one team, leaving out the signed-in user, and sends the rows the user
 * selects to the view model for removal. The team id arrives as the "KEY_STRING" argument.
 * initData sets up the list, asks IMTeam for the members, fills the adapter and shows or hides the
 * empty-state text. The confirm button passes the team id and the adapter's mSelectedList to
 * deleteTeamMember. Any emission from the success LiveData closes the host activity.
 */
package com.jalnoza.doujin.modules.msg

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.lib.base.nav.FragmentParams
import com.jalnoza.doujin.R
import com.jalnoza.doujin.adapter.MsgCreateTeamAdapter
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.model.MsgDeleteTeamMemberViewModel
import com.jalnoza.doujin.util.nim.IMTeam
import com.jalnoza.doujin.util.nim.IMUser
import com.jalnoza.doujin.util.nim.NimCallback

class MsgDeleteTeamMemberFragment : AppFragment<MsgDeleteTeamMemberViewModel>() {

    companion object {
        /**
         * Sets no arguments, so mTeamId stays null for a fragment built this way.
         */
        fun newInstance(): MsgDeleteTeamMemberFragment {
            return MsgDeleteTeamMemberFragment()
        }

        /**
         * Stores params.params under the key that initData reads back as the team id.
         */
        fun newInstance(params: FragmentParams<String>): MsgDeleteTeamMemberFragment {
            val args = Bundle()
            args.putString("KEY_STRING", params.params)
            return MsgDeleteTeamMemberFragment().apply {
                arguments = args
            }
        }
    }

    override fun initViewModel(): MsgDeleteTeamMemberViewModel {
        return ViewModelProvider(this).get(MsgDeleteTeamMemberViewModel::class.java)
    }

    private var mTeamId: String? = null
    private lateinit var mFriendsAdapter: MsgCreateTeamAdapter

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_msg_delete_team_member, container, false)
    }

    override fun initData() {
        // This is null when the fragment was built by the no-argument factory.
        mTeamId = arguments?.getString("KEY_STRING")
        mFriendsAdapter = MsgCreateTeamAdapter(mActivity)
        val layoutManager = LinearLayoutManager(mActivity)
        view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.listFriends).layoutManager = layoutManager
        view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.listFriends).adapter = mFriendsAdapter
        view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.listFriends).isNestedScrollingEnabled = false

        IMTeam.getIMTeamUsers(mTeamId, object : NimCallback<List<IMUser>> {
            override fun onResult(result: List<IMUser>?) {
                // The screen may have been left before the members came.
                if (result != null && view != null) {
                    // Clearing first means a repeated callback replaces the rows instead of adding
                    // to them.
                    this@MsgDeleteTeamMemberFragment.mFriendsAdapter.dataSource.clear()
                    for (user in result) {
                        // Drops the user's own entry. For example, a team of four that includes
                        // the user gives three rows.
                        if (!IMUser.isSelf(user.userId)) {
                            this@MsgDeleteTeamMemberFragment.mFriendsAdapter.dataSource.add(user)
                        }
                    }
                    this@MsgDeleteTeamMemberFragment.mFriendsAdapter.notifyDataSetChanged()

                    // This checks the list after filtering, so a team whose only member is the
                    // user still shows tvNoData.
                    if (mFriendsAdapter.dataSource.isEmpty()) {
                        view!!.findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    } else {
                        view!!.findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                    }
                }
            }
        })

        view!!.findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            // Sends whatever the adapter has collected in mSelectedList at the moment of the
            // click.
            mViewModel.deleteTeamMember(mTeamId!!, mFriendsAdapter.mSelectedList)
        }

        // Uses the fragment as lifecycle owner. The emitted value is ignored, and any emission
        // finishes the activity.
        mViewModel.deleteTeamMemberSuccessLiveData.observe(this, Observer {
            mActivity.finish()
        })
    }
}
