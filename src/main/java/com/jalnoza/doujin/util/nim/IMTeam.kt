/*
 * Builds IMTeam snapshots of NIM teams and keeps a process-wide cache of a composite name and icon
 * made from up to nine members. getIMTeam returns its object at once. It fills the SDK name and
 * icon from a synchronous local lookup, or later from an asynchronous server query. It then starts
 * a member query whose results produce the composite pair. When that pair differs from the cache,
 * the maps and the same returned object are updated and ConfigIM.notifyTeamUpdate is called. The
 * companion's team-update observer sends SDK changes through the same path, so fields can change
 * after getIMTeam returns.
 */
package com.jalnoza.doujin.util.nim

import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.TeamServiceObserver
import com.netease.nimlib.sdk.team.constant.TeamMemberType
import com.netease.nimlib.sdk.team.model.Team
import com.netease.nimlib.sdk.team.model.TeamMember
import com.jalnoza.doujin.app.ConfigIM
import java.io.File
import java.io.Serializable

/**
 * teamId is the only property without a default; data-class equality and copy cover all six
 * properties, including the mutable ones.
 */
data class IMTeam(
    val teamId: String,
    var teamName: String = "",
    var teamIcon: String = "",
    var teamNameNine: String = "",
    var teamIconNine: String = "",
    var teamOrigin: Team? = null,
    ) : Serializable {

    companion object {

        /**
         * Both maps are keyed by team id, last for the process and are written only in the icon
         * callback below; they are plain HashMaps with no locking.
         */
        private val mTeamNames = hashMapOf<String, String>()
        private val mTeamIcons = hashMapOf<String, String>()

        fun getTeamService(): TeamService {
            return NIMClient.getService(TeamService::class.java)
        }

        /**
         * Runs once, when the companion is first used, so the update observer exists only after
         * some companion member has been touched; true means register.
         */
        init {
            NIMClient.getService(TeamServiceObserver::class.java).observeTeamUpdate(object :
                Observer<List<Team>> {
                override fun onEvent(list: List<Team>?) {
                    if (list.isNullOrEmpty()) {
                        return
                    }
                    list.forEach {
                        // Each updated team is rebuilt from scratch, which re-queries members and
                        // may notify a second time when the composite name or icon changes.
                        val team = getIMTeam(it.id)
                        ConfigIM.notifyTeamUpdate(team)
                    }
                }
            }, true)
        }

        /**
         * Gives null for a null or empty id, a code other than 200, or an empty result; otherwise
         * gives in-team members with the owner first.
         */
        fun getIMTeamUsers(teamId: String?, callback: NimCallback<List<IMUser>>?) {
            if (teamId.isNullOrEmpty()) {
                callback?.onResult(null)
                return
            }
            getTeamService().queryMemberList(teamId)
                .setCallback(object : RequestCallbackWrapper<List<TeamMember>?>() {

                    override fun onResult(
                        code: Int, result: List<TeamMember>?, exception: Throwable?
                    ) {
                        ConfigIM.debug("queryMemberList: $code ${exception?.toString()}")
                        if (code == 200 && !result.isNullOrEmpty()) {
                            val list = arrayListOf<IMUser>()
                            result.forEach {
                                // Members no longer in the team are skipped.
                                if (it.isInTeam) {
                                    val user = IMUser.getIMUser(it.account, teamId)
                                    if (it.type == TeamMemberType.Owner) {
                                        // For members A, Owner, B the list becomes Owner, A, B.
                                        list.add(0, user)
                                    } else {
                                        list.add(user)
                                    }
                                }
                            }
                            callback?.onResult(list)
                        } else {
                            callback?.onResult(null)
                        }
                    }
                })
        }

        /**
         * For a null or empty id, the result has only teamId "" set; in the server branch the
         * fields are filled after this method has returned.
         */
        fun getIMTeam(teamId: String?): IMTeam {
            val team = IMTeam(teamId ?: "")
            if (teamId.isNullOrEmpty()) {
                return team
            }
            // A null result means the team is not known locally, so it is requested from the
            // server instead.
            val teamTemp = getTeamService().queryTeamBlock(teamId)
            if (teamTemp != null) {
                team.teamOrigin = teamTemp
                team.teamName = teamTemp.name
                team.teamIcon = teamTemp.icon
                team.teamNameNine = mTeamNames[teamId] ?: ""
                team.teamIconNine = mTeamIcons[teamId] ?: ""
                getIMTeamUsers(team)
            } else {
                getTeamService().queryTeam(teamId)
                    .setCallback(object : RequestCallbackWrapper<Team?>() {
                        override fun onResult(code: Int, result: Team?, exception: Throwable?) {
                            ConfigIM.debug("queryTeam: $code ${exception?.toString()}")
                            // On failure nothing is set and the caller keeps an object with empty
                            // names.
                            if (code == 200 && result != null) {
                                team.teamOrigin = result
                                team.teamName = result.name
                                team.teamIcon = result.icon
                                team.teamNameNine = mTeamNames[teamId] ?: ""
                                team.teamIconNine = mTeamIcons[teamId] ?: ""
                                getIMTeamUsers(team)
                            }
                        }
                    })
            }
            return team
        }

        private fun getIMTeamUsers(team: IMTeam) {
            getIMTeamUsers(team.teamId, object : NimCallback<List<IMUser>> {
                override fun onResult(result: List<IMUser>?) {
                    if (!result.isNullOrEmpty()) {
                        val names = arrayListOf<String>()
                        val icons = arrayListOf<String>()
                        // Only the first nine members in owner-first order feed the composite name
                        // and icon.
                        result.take(9).forEach {
                            names.add(it.nameInTeam)
                            // "#" stands in for members without an avatar
                            icons.add(if (it.avatar.isNullOrEmpty()) "#" else it.avatar)
                        }
                        val teamName = NimTeamUtil.appendNames(names, 16)
                        val iconUrls = NimTeamUtil.appendNames(icons, -1)
                        NimTeamUtil.getTeamIcon(iconUrls, object : NimCallback<File?> {
                            override fun onResult(result: File?) {
                                val teamIcon = result?.absolutePath ?: ""
                                // A missing cache entry is null and always differs, so the first
                                // build always notifies; a null icon file gives "".
                                if (teamName != mTeamNames[team.teamId] || teamIcon != mTeamIcons[team.teamId]) {
                                    mTeamNames[team.teamId] = teamName
                                    mTeamIcons[team.teamId] = teamIcon
                                    team.teamNameNine = teamName
                                    team.teamIconNine = teamIcon
                                    ConfigIM.notifyTeamUpdate(team)
                                }
                            }
                        })
                    }
                }
            })
        }

    }

    /**
     * The SDK name takes precedence over the composite name.
     */
    val name get() = when {
        teamName.isNotEmpty() -> teamName
        teamNameNine.isNotEmpty() -> teamNameNine
        else -> ""
    }

    /**
     * Only the composite icon is used; teamIcon from the SDK is never returned here.
     */
    val icon get() = when {
        teamIconNine.isNotEmpty() -> teamIconNine
        else -> ""
    }

}
