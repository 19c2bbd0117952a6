/*
 * Shows the friend tab, with a friend list that can be filtered by name. initData creates the
 * adapter and wires the more-menu button, the search field and the list touch handler. Typing, the
 * Enter key and onResume all call searchFriend, the only method that rebuilds the adapter's
 * dataSource and switches the empty-state view. searchFriend relies on initData having assigned
 * mFriendsAdapter first.
 */
package com.jalnoza.doujin.modules.tab

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.KeyboardUtils
import com.jalnoza.doujin.R
import com.jalnoza.doujin.adapter.MsgFriendsAdapter
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.model.TabFriendViewModel
import com.jalnoza.doujin.util.TextWatcherSimple
import com.jalnoza.doujin.util.nim.IMUser
import com.jalnoza.doujin.util.nim.NimFriendUtil
import com.jalnoza.doujin.widget.MsgMorePopup
import kotlinx.android.synthetic.main.fragment_tab_friend.*

class TabFriendFragment :AppFragment<TabFriendViewModel>() {

    // Lateinit and assigned in initData, so reading it before then throws.
    private lateinit var mFriendsAdapter: MsgFriendsAdapter

    companion object{

        fun newInstance(): TabFriendFragment {
            return TabFriendFragment()
        }
    }

    override fun initViewModel(): TabFriendViewModel {
        return ViewModelProvider(this)[TabFriendViewModel::class.java]
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_tab_friend, container, false)
    }

    override fun initData() {

        mFriendsAdapter = MsgFriendsAdapter(mActivity)

        listFriends.layoutManager = LinearLayoutManager(mActivity)
        listFriends.adapter = mFriendsAdapter
        // Keeps the list from passing nested scroll events to a scrolling parent.
        listFriends.isNestedScrollingEnabled = false

        //更多菜单
        tvAdd.setOnClickListener {

            MsgMorePopup(mActivity).show(tvAdd)
        }

        //搜索
        etAccount.addTextChangedListener(object : TextWatcherSimple() {
            override fun afterTextChanged(s: Editable) {

                // Trimming makes whitespace-only input count as empty, so "  " shows the hint
                // again and restores the full list.
                val query = etAccount.text.toString()
                val trimContent = query.trim()
                if (!TextUtils.isEmpty(trimContent)) {
                    tvHint.visibility = View.GONE
                } else {
                    tvHint.visibility = View.VISIBLE
                }

                searchFriend(trimContent)
            }
        })
        etAccount.setOnKeyListener(object : View.OnKeyListener {

            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {

                // Both the down and up Enter events are consumed, but the search runs only on
                // ACTION_DOWN, so one press searches once.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.action == KeyEvent.ACTION_DOWN) {

                        val query = etAccount.text.toString()
                        val trimContent = query.trim()

                        searchFriend(trimContent)
                    }

                    return true
                }
                return false
            }
        })

        listFriends.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                // Any touch on the list hides the keyboard, and returning false still lets the
                // list scroll and handle clicks.
                KeyboardUtils.hideSoftInput(etAccount)

                return false
            }
        })

    }

    override fun onResume() {
        super.onResume()

        //刷新好友列表
        searchFriend("")
    }

    // Fills the adapter with the friends whose name contains str, or with every friend when str is
    // empty, then shows tvNoData if nothing was added.
    fun searchFriend(str: String) {

        val friendList: MutableList<IMUser>
        if (!TextUtils.isEmpty(str)) {

            friendList = mutableListOf()
            for (friend in NimFriendUtil.getFriendList()) {

                // Case-sensitive substring match: "an" matches "Dan" but not "ANNA".
                if (friend.name.contains(str)) {

                    friendList.add(friend)
                }
            }

            mFriendsAdapter.dataSource.clear()
            mFriendsAdapter.dataSource.addAll(friendList)
            mFriendsAdapter.notifyDataSetChanged()
        } else {

            friendList = NimFriendUtil.getFriendList().toMutableList()

            mFriendsAdapter.dataSource.clear()
            // The "MyTeamList" entry is added only to the unfiltered list, so that list is never
            // empty.
            mFriendsAdapter.dataSource.add(IMUser("MyTeamList"))
            mFriendsAdapter.dataSource.addAll(friendList)
            mFriendsAdapter.notifyDataSetChanged()
        }

        // Because of that entry, tvNoData can appear only when a non-empty query matches no
        // friend.
        if (mFriendsAdapter.dataSource.isEmpty()){

            tvNoData.visibility = View.VISIBLE
        }else{

            tvNoData.visibility = View.GONE
        }
    }
}
