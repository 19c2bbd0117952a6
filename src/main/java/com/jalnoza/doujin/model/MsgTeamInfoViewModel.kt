/*
 * Backs a team info screen with NetEase IM team calls: loading the member list, turning message
 * notifications off or on, and leaving the team. Each action reports through its own LiveData, and
 * each one that shows DATA_LOADING dismisses it exactly once on every callback branch. Leaving is
 * a chain: quitTeam tries a plain quit, an owner whose quit fails moves to quitTeamOwner to
 * transfer or dissolve the team, and every successful end runs quitTeamSuccess to clear local chat
 * data before signalling.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.lib.base.util.TaskUtil
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.constant.TeamMemberType
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum
import com.netease.nimlib.sdk.team.model.TeamMember
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.entity.MsgChatParams
import com.jalnoza.doujin.entity.User
import com.jalnoza.doujin.util.nim.IMTeam
import com.jalnoza.doujin.util.nim.IMUser
import com.jalnoza.doujin.util.nim.NimCallback
import com.jalnoza.doujin.util.nim.NimMsgUtil

// 群信息
class MsgTeamInfoViewModel : AppViewModel() {

    /**
     * A null result from IMTeam.getIMTeamUsers leaves the previous list in place.
     */
    val teamMemberLiveData = MutableLiveData<List<IMUser>>()
    /**
     * This flag and the next are set to true only on code 200; a failed call posts nothing to
     * either.
     */
    val muteTeamOpenLiveData = MutableLiveData<Boolean>()
    val muteTeamCloseLiveData = MutableLiveData<Boolean>()
    /**
     * Posted only by quitTeamSuccess, whichever leaving path succeeded.
     */
    val quitTeamLiveData = MutableLiveData<Boolean>()

    fun queryMemberList(teamId: String) {
        IMTeam.getIMTeamUsers(teamId, object : NimCallback<List<IMUser>> {
            override fun onResult(result: List<IMUser>?) {
                if (result != null) {
                    teamMemberLiveData.value = result
                }
            }
        })
    }

    fun muteTeamOpen(teamId: String) {
        DATA_LOADING.show()
        // Mute silences this team's notifications; muteTeamClose restores them with All.
        val notifyType = TeamMessageNotifyTypeEnum.Mute
        NIMClient.getService(TeamService::class.java).muteTeam(teamId, notifyType)
            .setCallback(object : RequestCallbackWrapper<Void?>() {
                override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                    ConfigIM.debug("muteTeam: $code")
                    DATA_LOADING.dismiss()
                    if (code == 200) {
                        muteTeamOpenLiveData.value = true
                    }
                }
            })
    }

    fun muteTeamClose(teamId: String) {
        DATA_LOADING.show()
        val notifyType = TeamMessageNotifyTypeEnum.All
        NIMClient.getService(TeamService::class.java).muteTeam(teamId, notifyType)
            .setCallback(object : RequestCallbackWrapper<Void?>() {
                override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                    ConfigIM.debug("muteTeam: $code")
                    DATA_LOADING.dismiss()
                    if (code == 200) {
                        muteTeamCloseLiveData.value = true
                    }
                }
            })
    }

    fun quitTeam(params: MsgChatParams) {
        DATA_LOADING.show()
        NIMClient.getService(TeamService::class.java).quitTeam(params.id)
            .setCallback(object : RequestCallbackWrapper<Void?>() {
                override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                    ConfigIM.debug("quitTeam: $code")
                    if (code == 200) {
                        quitTeamSuccess(params)
                    } else {
                        // A failed quit is routed by the user's own member record: an Owner goes
                        // on to quitTeamOwner, while anyone else, or a missing record, just ends
                        // with the loading dismissed.
                        val teamUserOrigin = IMUser.getIMUser(User.getUser().id, params.id).teamUserOrigin
                        if (teamUserOrigin?.type == TeamMemberType.Owner) {
                            quitTeamOwner(params)
                        } else {
                            DATA_LOADING.dismiss()
                        }
                    }
                }
            })
    }

    private fun quitTeamOwner(params: MsgChatParams) {
        IMTeam.getIMTeamUsers(params.id, object : NimCallback<List<IMUser>> {
            override fun onResult(result: List<IMUser>?) {
                if (result != null) {
                    // Two or more members means a transfer; a single member or an empty list means
                    // the team is dismissed.
                    if (result.size >= 2) {
                        // The new owner is whoever sits at index 1 in the order getIMTeamUsers
                        // returns; for members [A, B, C] that is B.
                        val account = result[1].userId
                        // The true flag asks the SDK to leave the team as part of the transfer, so
                        // a 200 here completes the quit.
                        NIMClient.getService(TeamService::class.java).transferTeam(params.id, account, true)
                            .setCallback(object : RequestCallbackWrapper<MutableList<TeamMember?>?>() {
                                override fun onResult(code: Int, result: MutableList<TeamMember?>?, exception: Throwable?) {
                                    ConfigIM.debug("transferTeam: $code")
                                    if (code == 200) {
                                        quitTeamSuccess(params)
                                    } else {
                                        DATA_LOADING.dismiss()
                                    }
                                }
                            })
                    } else {
                        NIMClient.getService(TeamService::class.java).dismissTeam(params.id)
                            .setCallback(object : RequestCallbackWrapper<Void?>() {
                                override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                                    ConfigIM.debug("dismissTeam: $code")
                                    if (code == 200) {
                                        quitTeamSuccess(params)
                                    } else {
                                        DATA_LOADING.dismiss()
                                    }
                                }
                            })
                    }
                } else {
                    DATA_LOADING.dismiss()
                }
            }
        })
    }

    /**
     * Removes the team's recent-contact entry and chat history by params.id and params.type, then
     * ends the loading state and posts true.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    internal fun quitTeamSuccess(params: MsgChatParams) {
        // LiveData.value may only be set on the main thread, so the work goes through
        // TaskUtil.runOnUI, with 500 ms passed as the delay.
        TaskUtil.runOnUI(Runnable {
            NimMsgUtil.getMsgService().deleteRecentContact2(params.id, params.type)
            NimMsgUtil.getMsgService().clearChattingHistory(params.id, params.type)
            DATA_LOADING.dismiss()
            quitTeamLiveData.value = true
        }, 500L)
    }

}
