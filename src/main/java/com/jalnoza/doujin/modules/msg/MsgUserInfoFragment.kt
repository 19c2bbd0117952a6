/*
 * Shows a chat contact's profile and lets the user edit an alias, toggle a blacklist switch, file
 * a complaint, add or delete the contact as a friend, or open a chat with them. The contact
 * arrives as a MsgChatParams in the fragment arguments and is kept in mChatParams for every
 * handler. A click either navigates to another fragment or calls MsgUserInfoViewModel. The view
 * model's LiveData results are observed here to show a toast and adjust the screen. updateUI
 * rebuilds the view from IMUser and NimFriendUtil on every resume and after each friend change.
 */
package com.jalnoza.doujin.modules.msg

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.lib.base.nav.FragmentParams
import com.lib.base.nav.Navigation
import com.lib.base.util.GlideUtil
import com.lib.base.util.ToastUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.friend.FriendService
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.entity.MsgChatParams
import com.jalnoza.doujin.model.MsgUserInfoViewModel
import com.jalnoza.doujin.util.JumpUtil
import com.jalnoza.doujin.util.nim.IMUser
import com.jalnoza.doujin.util.nim.NimFriendUtil

class MsgUserInfoFragment : AppFragment<MsgUserInfoViewModel>() {

    /**
     * Assigned in initData. updateUI and every click handler read it, so none of them may run
     * before initData.
     */
    private lateinit var mChatParams: MsgChatParams

    override fun initViewModel(): MsgUserInfoViewModel {
        return ViewModelProvider(this).get(MsgUserInfoViewModel::class.java)
    }

    companion object {
        /**
         * Stores params.params under "KEY_OBJECT", the key initData reads back. A fragment built
         * without that entry fails the non-null cast in initData.
         */
        fun newInstance(params: FragmentParams<MsgChatParams>): MsgUserInfoFragment {
            val bundle = Bundle()
            bundle.putSerializable("KEY_OBJECT", params.params)
            val fragment = MsgUserInfoFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_msg_user_info, container, false)
    }

    override fun initData() {
        mChatParams = arguments?.getSerializable("KEY_OBJECT") as MsgChatParams

        // The alias screen receives only the contact id, not the full MsgChatParams.
        requireView().findViewById<LinearLayout>(R.id.llAlias).setOnClickListener {
            Navigation.jumpFragment(
                mActivity, MsgUpdateUserAliasFragment::class.java,
                FragmentParams(mChatParams.id)
            )
        }

        // The current blacklist state is read from the switch itself. A hidden llSwitchOpen means
        // the contact is not blacklisted, so the click adds them; otherwise it removes them. The
        // switch's look changes only when the view model reports success. Tapping your own profile
        // is blocked before either call.
        requireView().findViewById<FrameLayout>(R.id.llSwitch).setOnClickListener {
            if (IMUser.isSelf(mChatParams.id)) {
                ToastUtil.show("这是你自己")
                return@setOnClickListener
            }
            val llSwitchOpen = requireView().findViewById<FrameLayout>(R.id.llSwitchOpen)
            if (llSwitchOpen.visibility == View.GONE) {
                mViewModel.addToBlackList(mChatParams.id)
            } else {
                mViewModel.removeFromBlackList(mChatParams.id)
            }
        }

        requireView().findViewById<TextView>(R.id.tvComplaint).setOnClickListener {
            val params = FragmentParams(mChatParams)
            Navigation.jumpFragment(
                mActivity, MsgComplaintFragment::class.java, params
            )
        }

        requireView().findViewById<TextView>(R.id.tvAddFriend).setOnClickListener {
            if (IMUser.isSelf(mChatParams.id)) {
                ToastUtil.show("这是你自己")
                return@setOnClickListener
            }

            // Friendship is checked against the NIM FriendService at click time rather than
            // trusting tvAddFriend's visibility.
            val isFriend = NIMClient.getService(FriendService::class.java).isMyFriend(mChatParams.id)
            if (isFriend) {
                ToastUtil.show("已是好友")
                return@setOnClickListener
            }

            mViewModel.addFriend(mChatParams)
        }
        requireView().findViewById<TextView>(R.id.tvSendMsg).setOnClickListener {
            // Signals the open chat to close before opening a chat for this id and type, then
            // finishes the host activity.
            ConfigIM.notifyCloseChat()
            JumpUtil.toChat(mActivity, mChatParams.id, mChatParams.type)
            mActivity.finish()
        }

        requireView().findViewById<TextView>(R.id.tvDeleteFriend).setOnClickListener {
            mViewModel.deleteFriend(mChatParams)
        }

        // A non-null result counts as success and null as failure. Either way updateUI re-reads
        // the friend state, so the buttons follow the real data rather than the result.
        mViewModel.addFriendLiveData.observe(this) {
            if (it != null) {
                ToastUtil.show("添加成功")
            } else {
                ToastUtil.show("添加失败")
            }
            updateUI()
        }

        mViewModel.deleteFriendLiveData.observe(this) {
            if (it != null) {
                ToastUtil.show("删除成功")
            } else {
                ToastUtil.show("删除失败")
            }
            updateUI()
        }

        // Only a true result flips the switch to the blacklisted look; false leaves the visibility
        // as it was.
        mViewModel.addBlackLiveData.observe(this) {
            if (it) {
                requireView().findViewById<FrameLayout>(R.id.llSwitchOpen).visibility = View.VISIBLE
                requireView().findViewById<FrameLayout>(R.id.llSwitchClose).visibility = View.GONE
            }
        }
        mViewModel.removeBlackLiveData.observe(this) {
            if (it) {
                requireView().findViewById<FrameLayout>(R.id.llSwitchOpen).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.llSwitchClose).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Redraws on each resume, so the screen reflects IM data again after returning from the
     * screens this one opens.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
    }

    /**
     * Pulls the contact's avatar, name, mobile, friend state and blacklist state, and sets every
     * dependent view. It is safe to call repeatedly because each branch sets visibility both ways.
     */
    private fun updateUI() {
        val imUser = IMUser.getIMUser(mChatParams.id)
        GlideUtil.loadImage(
            requireView().findViewById<ImageView>(R.id.ivUserAvatar),
            imUser.userAvatar
        )
        requireView().findViewById<TextView>(R.id.tvUserName).text = imUser.name
        requireView().findViewById<TextView>(R.id.tvUserAccount).text = imUser.userOrigin?.mobile

        // The alias row, send and delete buttons are shown only for friends, and the add button
        // only for non-friends. For example, after a successful delete, tvAddFriend reappears and
        // tvAlias keeps its last text, but inside a hidden row.
        if (imUser.isFriend) {
            requireView().findViewById<LinearLayout>(R.id.llAlias).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.tvAddFriend).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvSendMsg).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvDeleteFriend).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvAlias).text = imUser.friendUserName
        } else {
            requireView().findViewById<LinearLayout>(R.id.llAlias).visibility = View.GONE

            requireView().findViewById<TextView>(R.id.tvAddFriend).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvSendMsg).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvDeleteFriend).visibility = View.GONE
        }

        // The only place the switch is set from stored blacklist data; the observers above just
        // adjust it after a toggle.
        val blackList = NimFriendUtil.isInBlackList(mChatParams.id)
        if (blackList) {
            requireView().findViewById<FrameLayout>(R.id.llSwitchOpen).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.llSwitchClose).visibility = View.GONE
        } else {
            requireView().findViewById<FrameLayout>(R.id.llSwitchOpen).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.llSwitchClose).visibility = View.VISIBLE
        }
    }
}
