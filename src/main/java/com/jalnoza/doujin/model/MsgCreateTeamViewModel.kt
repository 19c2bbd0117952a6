/*
 * Creates advanced NIM teams from selected friends and adds friends to existing teams. Each
 * request shows DATA_LOADING, logs its code through ConfigIM.debug, dismisses the dialog and posts
 * to LiveData only on success. A new team is given the same free-join and all-members invite and
 * update settings that MsgChatViewModel.checkTeamMode applies to existing teams. On failure the
 * observers get no value.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.constant.TeamBeInviteModeEnum
import com.netease.nimlib.sdk.team.constant.TeamExtensionUpdateModeEnum
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum
import com.netease.nimlib.sdk.team.constant.TeamInviteModeEnum
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum
import com.netease.nimlib.sdk.team.constant.TeamUpdateModeEnum
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum
import com.netease.nimlib.sdk.team.model.CreateTeamResult
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.entity.User
import com.jalnoza.doujin.util.nim.IMUser
import com.jalnoza.doujin.util.nim.NimTeamUtil
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

class MsgCreateTeamViewModel : AppViewModel() {

    //创建群组成功
    val createTeamSuccessLiveData =
        MutableLiveData<CreateTeamResult?>()

    /**
     * friends must hold no null entries, since !! throws on one. names starts with the current
     * user's name and then each friend's, and the team name is built from them by
     * NimTeamUtil.appendNames(names, 16). accounts holds only the friends' ids, not the current
     * user's.
     */
    fun createTeam(friends: List<IMUser?>) {
        val names: MutableList<String> = ArrayList()
        names.add(User.getUser().name)
        val accounts = ArrayList<String>()
        for (user in friends) {
            names.add(user!!.name)
            accounts.add(user.userId)
        }
        val teamType = TeamTypeEnum.Advanced
        val fields =
            HashMap<TeamFieldEnum, Serializable?>()
        fields[TeamFieldEnum.Name] = NimTeamUtil.appendNames(names, 16)
        //自由加入模式
        fields[TeamFieldEnum.VerifyType] = VerifyTypeEnum.Free
        //群成员邀请构成员最低权限限制， 修改为群成员
        fields[TeamFieldEnum.InviteMode] = TeamInviteModeEnum.All
        //被邀请人同意方式， 修改为不需要同意
        fields[TeamFieldEnum.BeInviteMode] = TeamBeInviteModeEnum.NoAuth
        //群资料修改权限， 修改为所有人
        fields[TeamFieldEnum.TeamUpdateMode] = TeamUpdateModeEnum.All
        //群扩展修改权限， 修改为所有人
        fields[TeamFieldEnum.TeamExtensionUpdateMode] = TeamExtensionUpdateModeEnum.All
        //创建群组
        DATA_LOADING.show()
        // The dialog shown above is dismissed first in the callback, so it closes whether the
        // request succeeds or fails.
        NIMClient.getService(TeamService::class.java)
            .createTeam(fields, teamType, "", accounts)
            .setCallback(object : RequestCallbackWrapper<CreateTeamResult?>() {
                override fun onResult(
                    code: Int,
                    result: CreateTeamResult?,
                    exception: Throwable?
                ) {
                    ConfigIM.debug("createTeam: " + code + ' ' + exception?.toString())
                    DATA_LOADING.dismiss()
                    // A non-200 code or a null result posts nothing, so observers see no change on
                    // failure.
                    if (code != 200 || result == null) {
                        return
                    }
                    createTeamSuccessLiveData.setValue(result)
                }
            })
    }

    //添加群成员成功
    val addMemberSuccessLiveData =
        MutableLiveData<List<String?>?>()

    /**
     * The same non-null precondition on friends applies here. All ids go in one addMembersEx call,
     * and on success the returned list is posted as it is.
     */
    fun addTeamMember(teamId: String, friends: List<IMUser?>) {
        val accounts = ArrayList<String>()
        for (user in friends) {
            accounts.add(user!!.userId)
        }
        //添加群成员
        DATA_LOADING.show()
        NIMClient.getService(TeamService::class.java)
            .addMembersEx(teamId, accounts, "", "")
            .setCallback(object : RequestCallbackWrapper<List<String?>?>() {
                override fun onResult(
                    code: Int,
                    result: List<String?>?,
                    exception: Throwable?
                ) {
                    ConfigIM.debug("addMembersEx: " + code + ' ' + exception?.toString())
                    // The loading dialog is closed before the result is checked, so it closes on
                    // failure as well.
                    DATA_LOADING.dismiss()
                    if (code != 200 || result == null) {
                        return
                    }
                    addMemberSuccessLiveData.setValue(
                        result
                    )
                }
            })
    }
}
