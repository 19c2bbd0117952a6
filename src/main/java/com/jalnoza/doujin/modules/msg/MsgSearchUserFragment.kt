/*
 * A search screen that finds one user from the typed account text and lets the current user add
 * them as a friend or open their chat info. Each edit of etAccount with non-empty trimmed text,
 * and each Enter key-down, asks the view model to search. Results come back through
 * searchUserLiveData, whose observer fills the user card and puts the add button into one of three
 * states. A successful addFriend result is pushed back into searchUserLiveData, so the same
 * observer draws the card again. The soft keyboard is requested once the field is posted and
 * hidden on pause.
 */
package com.jalnoza.doujin.modules.msg

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.KeyboardUtils
import com.lib.base.util.GlideUtil
import com.lib.base.util.ToastUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.friend.FriendService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.entity.User
import com.jalnoza.doujin.model.MsgSearchUserViewModel
import com.jalnoza.doujin.util.JumpUtil
import com.jalnoza.doujin.util.TextWatcherSimple
import com.jalnoza.doujin.util.UserUtil
import com.jalnoza.doujin.util.nim.IMUser
import kotlinx.android.synthetic.main.fragment_msg_search_user.*

class MsgSearchUserFragment : AppFragment<MsgSearchUserViewModel>() {

    companion object {
        fun newInstance(): MsgSearchUserFragment {
            return MsgSearchUserFragment()
        }
    }

    override fun initViewModel(): MsgSearchUserViewModel {
        return ViewModelProvider(this).get(MsgSearchUserViewModel::class.java)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_msg_search_user, container, false)
    }

    override fun initData() {
        // The cancel button and the result card start hidden and appear only once there is text or
        // a search result.
        tvCancel.visibility = View.GONE
        llUser.visibility = View.GONE

        // Posting delays the keyboard request until after the current layout pass of the field.
        etAccount.post {
            KeyboardUtils.showSoftInput(etAccount)
        }
        etAccount.addTextChangedListener(object : TextWatcherSimple() {
            override fun afterTextChanged(s: Editable) {
                // Reads the field instead of s and trims it, so input of only spaces counts as
                // empty and hides cancel without searching; every other edit starts a new search.
                val searchText = etAccount.text.toString().trim()
                if (!TextUtils.isEmpty(searchText)) {
                    tvCancel.visibility = View.VISIBLE
                    mViewModel.searchUser(searchText)
                } else {
                    // Emptying the field hides only the cancel button; an earlier result card
                    // stays visible until tvCancel is pressed.
                    tvCancel.visibility = View.GONE
                }
            }
        })
        // Enter is consumed on both key-down and key-up so the field does no default handling of
        // it, but the search runs only on ACTION_DOWN, so one press searches once.
        etAccount.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val searchText = etAccount.text.toString().trim()
                    if (!TextUtils.isEmpty(searchText)) {
                        mViewModel.searchUser(searchText)
                    }
                }
                return@OnKeyListener true
            }
            false
        })
        tvCancel.setOnClickListener {
            llUser.visibility = View.GONE
            // Setting empty text triggers afterTextChanged above, which takes the empty branch and
            // hides tvCancel.
            etAccount.setText("")
        }

        mViewModel.searchUserLiveData.observe(this, Observer { user: User? ->
            if (user != null) {
                IMUser.getIMUser(user.id)
                llUser.visibility = View.VISIBLE
                GlideUtil.loadImage(ivUserAvatar, user.avatar, R.drawable.me_photo_default)
                tvUserName.text = user.name
                ivMember.setImageResource(UserUtil.getGradeImage(user.grade))
                // The button has three states: the found user is the current user ("自己"), already
                // a friend ("已是好友"), or addable ("加为好友"); only the last one is enabled.
                if (User.getUser().id == user.id) {
                    tvAdd.text = "自己"
                    tvAdd.setBackgroundResource(R.drawable.common_bg_cccccc_corner5)
                    tvAdd.isEnabled = false
                    // The listener is cleared as well as disabled because tvAdd is reused across
                    // results, and an add listener left from an earlier user would otherwise
                    // remain.
                    tvAdd.setOnClickListener(null)
                } else {
                    if (NIMClient.getService(FriendService::class.java).isMyFriend(user.id)) {
                        tvAdd.text = "已是好友"
                        tvAdd.setBackgroundResource(R.drawable.common_bg_cccccc_corner5)
                        tvAdd.isEnabled = false
                        tvAdd.setOnClickListener(null)
                    } else {
                        tvAdd.text = "加为好友"
                        tvAdd.setBackgroundResource(R.drawable.common_bg_745ee0_corner5)
                        tvAdd.isEnabled = true
                        tvAdd.setOnClickListener {
                            mViewModel.addFriend(user)
                        }
                    }
                }
                // Tapping the card opens P2P chat info for the found user whatever the friend
                // state is.
                llUser.setOnClickListener {
                    JumpUtil.toChatInfo(mActivity, user.id, SessionTypeEnum.P2P)
                }
            } else {
                // A null search result hides the whole card.
                llUser.visibility = View.GONE
            }
        })
        mViewModel.addFriendLiveData.observe(this, Observer { user: User? ->
            if (user != null) {
                // Re-emitting the returned user runs the search observer again, so the button is
                // rebuilt from a fresh isMyFriend check.
                mViewModel.searchUserLiveData.setValue(user)
                ToastUtil.show("添加成功")
            } else {
                ToastUtil.show("添加失败")
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard that initData opened whenever the screen leaves the foreground.
        KeyboardUtils.hideSoftInput(etAccount)
    }
}
