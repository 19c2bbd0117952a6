/*
 * Lists the teams the user belongs to and keeps the rows current. Each time the fragment resumes,
 * it reloads the whole list from the NIM TeamService. initData sets up the RecyclerView and
 * registers a ConfigIM listener. That listener redraws only the rows whose team id matches an
 * updated team. onDestroy unregisters the same listener. The adapter's dataSource is the shared
 * state: onResume replaces it on a successful query, while onTeamUpdate only reads it to find row
 * positions.
 */
package com.jalnoza.doujin.modules.msg

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.model.Team
import com.jalnoza.doujin.R
import com.jalnoza.doujin.adapter.MsgMyTeamAdapter
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.model.MsgMyTeamViewModel
import com.jalnoza.doujin.util.nim.IMTeam
import com.jalnoza.doujin.util.nim.IMUser

class MsgMyTeamFragment : AppFragment<MsgMyTeamViewModel>() {
    companion object {
        fun newInstance(): MsgMyTeamFragment {
            return MsgMyTeamFragment()
        }
    }

    override fun initViewModel(): MsgMyTeamViewModel {
        return ViewModelProvider(this).get(MsgMyTeamViewModel::class.java)
    }

    /**
     * The listener is held here so that onDestroy removes the same instance that initData
     * registered.
     */
    private var mIMListener: ConfigIM.IMListener? = null
    private lateinit var mTeamAdapter: MsgMyTeamAdapter

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_msg_my_team, container, false)
    }

    override fun initData() {
        mTeamAdapter = MsgMyTeamAdapter(mActivity)
        val layoutManager = LinearLayoutManager(mActivity)
        view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.listFriends).layoutManager =
            layoutManager
        view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.listFriends).adapter =
            mTeamAdapter
        view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.listFriends).isNestedScrollingEnabled =
            false
        mIMListener = object : ConfigIM.IMListener {
            // Login and user events need no work on this screen, so only team updates are handled.
            override fun onLoginCompleted() {}

            override fun onUserUpdate(user: IMUser) {}

            // The loop compares each Team's id in dataSource with the updated id and rebinds only
            // matching rows. For example, a match at index 2 calls notifyItemChanged(2). The loop
            // has no break, so every matching row is refreshed.
            override fun onTeamUpdate(team: IMTeam) {
                val teamId = team.teamId
                val count = mTeamAdapter.dataSource.size
                for (i in 0 until count) {
                    if (mTeamAdapter.dataSource[i].id == teamId) {
                        mTeamAdapter.notifyItemChanged(i)
                    }
                }
            }

        }
        ConfigIM.addListener(mIMListener!!)
    }

    override fun onResume() {
        super.onResume()
        // Querying on every resume makes teams joined or left elsewhere appear when the user
        // returns.
        NIMClient.getService(TeamService::class.java).queryTeamList()
            .setCallback(object : RequestCallbackWrapper<List<Team>>() {
                override fun onResult(code: Int, result: List<Team>?, exception: Throwable?) {
                    ConfigIM.debug("queryTeamList: $code")
                    // 200 is treated as success. On any other code or a null list, the rows
                    // already shown stay unchanged.
                    if (code == 200 && result != null) {
                        // Clear followed by addAll replaces the list wholesale rather than merging
                        // it.
                        mTeamAdapter.dataSource.clear()
                        mTeamAdapter.dataSource.addAll(result)
                        mTeamAdapter.notifyDataSetChanged()
                    }
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is null only if initData never ran. Removing it stops ConfigIM from calling
        // into this fragment's adapter after destruction.
        mIMListener?.let {
            ConfigIM.removeListener(it)
        }
    }
}
