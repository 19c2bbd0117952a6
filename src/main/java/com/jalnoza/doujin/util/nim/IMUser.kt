/*
 * Assembles one view of an IM account from the NIM SDK's blacklist, friend, team-member and
 * user-info data, then picks display names by priority. getIMUser fills fields at once from what
 * the SDK returns synchronously. When team-member or user info is missing, it starts a remote
 * query whose callback later writes into the same returned object and calls
 * ConfigIM.notifyUserUpdate. Callers may therefore get a partly filled IMUser that changes after
 * return. The companion's init registers a user-info observer when the companion is first loaded,
 * and rebuilds and announces each updated account.
 */
package com.jalnoza.doujin.util.nim

import android.text.TextUtils
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.friend.model.Friend
import com.netease.nimlib.sdk.team.model.TeamMember
import com.netease.nimlib.sdk.uinfo.UserService
import com.netease.nimlib.sdk.uinfo.UserServiceObserve
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.entity.User
import java.io.Serializable

data class IMUser(val userId: String,
                  var userName: String = "",
                  var userAvatar: String = "",
                  var userOrigin: NimUserInfo? = null,

                  var teamId: String = "",
                  var teamUserName: String = "",
                  var teamUserOrigin: TeamMember? = null,

                  var isFriend: Boolean = false,
                  var friendUserName: String = "",
                  var friendOrigin: Friend? = null,
                  var isInBlackList: Boolean = false,

                  var spelling: String = "",
                  var firstLetter: String = ""

) : Serializable {

    /**
     * A friend alias wins over the NIM profile name, and the result is an empty string if both are
     * empty; for example, alias "" and userName "Ann" give "Ann".
     */
    val name: String
        get() {
            return if (!TextUtils.isEmpty(friendUserName)) {
                friendUserName
            } else if (!TextUtils.isEmpty(userName)) {
                userName
            } else {
                ""
            }
        }

    /**
     * Same priority as name, with the team nickname inserted between alias and profile name, so it
     * is only filled when teamId was passed to getIMUser.
     */
    val nameInTeam: String
        get() {
            return if (!TextUtils.isEmpty(friendUserName)) {
                friendUserName
            } else if (!TextUtils.isEmpty(teamUserName)) {
                teamUserName
            } else if (!TextUtils.isEmpty(userName)) {
                userName
            } else {
                ""
            }
        }

    val avatar: String
        get() {
            return if (!TextUtils.isEmpty(userAvatar)) {
                userAvatar
            } else {
                ""
            }
        }

    companion object {

        // 监听用户信息变化
        init {
            // The true argument registers the observer; each updated account is rebuilt without a
            // teamId, so the notified IMUser carries no team fields.
            NIMClient.getService(UserServiceObserve::class.java).observeUserInfoUpdate(object : Observer<List<NimUserInfo>> {
                override fun onEvent(list: List<NimUserInfo>?) {
                    if (list != null && list.isNotEmpty()) {
                        list.forEach {
                            val user = IMUser.getIMUser(it.account)
                            ConfigIM.notifyUserUpdate(user)
                        }
                    }
                }
            }, true)
        }

        val userService: UserService
            get() = NIMClient.getService(UserService::class.java)

        /**
         * Null or empty ids are rejected before comparing with the logged-in User's id.
         */
        fun isSelf(userId: String?): Boolean {
            if (TextUtils.isEmpty(userId)) {
                return false
            }
            return userId == User.getUser().id
        }

        /**
         * A null or empty userId returns an IMUser with userId "" and all defaults, skipping every
         * SDK lookup.
         */
        fun getIMUser(userId: String?, teamId: String? = ""): IMUser {
            val imUser = IMUser(userId ?: "")
            if (TextUtils.isEmpty(userId)) {
                return imUser
            }

            // 加入黑名单
            imUser.isInBlackList = NimFriendUtil.isInBlackList(userId)

            // 是否是好友
            if (NimFriendUtil.getFriendService().isMyFriend(userId)) {
                imUser.isFriend = true
                // If the friend record is null, isFriend stays true but friendUserName stays
                // empty.
                NimFriendUtil.getFriendService().getFriendByAccount(userId)?.run {
                    imUser.friendOrigin = this
                    imUser.friendUserName = alias ?: ""
                }
            }

            // 群成员
            if (!TextUtils.isEmpty(teamId)) {
                // The isEmpty check above guarantees teamId is non-null here.
                imUser.teamId = teamId!!
                // When this synchronous lookup yields null, the asynchronous query below fills the
                // team fields later.
                val imTeamUser = IMTeam.getTeamService().queryTeamMemberBlock(teamId, userId)
                if (imTeamUser != null) {
                    imUser.teamUserOrigin = imTeamUser
                    imUser.teamUserName = imTeamUser.teamNick ?: ""
                } else {
                    IMTeam.getTeamService().queryTeamMember(teamId, userId).setCallback(object : RequestCallbackWrapper<TeamMember>() {
                        override fun onResult(code: Int, result: TeamMember?, exception: Throwable?) {
                            ConfigIM.debug("queryTeamMember: $code $exception")
                            // Only code 200 with a result updates the object; other outcomes are
                            // just logged and leave the team fields empty.
                            if (code == 200 && result != null) {
                                imUser.teamUserOrigin = result
                                imUser.teamUserName = result.teamNick ?: ""
                                ConfigIM.notifyUserUpdate(imUser)
                            }
                        }
                    })
                }
            }

            // 普通用户信息
            val nimUserInfo = userService.getUserInfo(userId)
            if (nimUserInfo != null) {
                imUser.userOrigin = nimUserInfo
                imUser.userName = nimUserInfo.name ?: ""
                imUser.userAvatar = nimUserInfo.avatar ?: ""
            } else {
                val list = ArrayList<String>()
                // userId is non-null here because empty ids returned early.
                list.add(userId!!)
                userService.fetchUserInfo(list).setCallback(object : RequestCallbackWrapper<List<NimUserInfo>>() {
                    override fun onResult(code: Int, result: List<NimUserInfo>?, exception: Throwable?) {
                        ConfigIM.debug("fetchUserInfo: $code $exception")
                        if (code == 200 && result != null && result.isNotEmpty()) {
                            // The request lists a single account, so only the first entry is read.
                            val nimUserInfo = result[0]
                            imUser.userOrigin = nimUserInfo
                            imUser.userName = nimUserInfo.name ?: ""
                            imUser.userAvatar = nimUserInfo.avatar ?: ""
                            ConfigIM.notifyUserUpdate(imUser)
                        }
                    }
                })
            }

            // Fields may still be filled in later by the pending callbacks above, each of which
            // fires notifyUserUpdate.
            return imUser
        }

    }


}
