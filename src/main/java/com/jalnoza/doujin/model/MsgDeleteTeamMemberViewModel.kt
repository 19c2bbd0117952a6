/*
 * Removes chosen members from a team through the NIM TeamService, showing DATA_LOADING during the
 * request and posting true only on success.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.team.TeamService
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.util.nim.IMUser
import java.util.ArrayList

class MsgDeleteTeamMemberViewModel : AppViewModel() {

    //删除群成员成功
    val deleteTeamMemberSuccessLiveData =
        MutableLiveData<Boolean?>()

    /**
     * Every entry in friends must be non-null, since !! throws on null. Their userIds are removed
     * in a single removeMembers call.
     */
    fun deleteTeamMember(teamId: String, friends: List<IMUser?>) {
        val accounts = ArrayList<String>()
        for (user in friends) {
            accounts.add(user!!.userId)
        }
        //删除群成员
        DATA_LOADING.show()
        NIMClient.getService(TeamService::class.java)
            .removeMembers(teamId, accounts)
            .setCallback(object : RequestCallbackWrapper<Void?>() {
                override fun onResult(
                    code: Int,
                    result: Void?,
                    exception: Throwable?
                ) {
                    ConfigIM.debug("removeMembers: " + code + ' ' + exception?.toString())
                    // The dialog is dismissed before the code check. Any non-200 code just
                    // returns, so observers see no value on failure.
                    DATA_LOADING.dismiss()
                    if (code != 200) {
                        return
                    }
                    deleteTeamMemberSuccessLiveData.setValue(true)
                }
            })
    }

}
