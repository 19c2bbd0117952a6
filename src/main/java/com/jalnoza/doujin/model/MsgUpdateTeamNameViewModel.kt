/*
 * Renames a team through the IM team service's field update and posts true once the change
 * succeeds.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.app.ConfigIM
import java.io.Serializable

// 修改群信息
class MsgUpdateTeamNameViewModel : AppViewModel() {

    val updateTeamNameLiveData = MutableLiveData<Boolean>()

    fun updateTeamName(teamId: String, teamName: String) {
        // updateTeamFields takes a map of the fields to change; only the Name entry is put in, so
        // the name is the only field sent.
        val params = HashMap<TeamFieldEnum, Serializable>()
        params[TeamFieldEnum.Name] = teamName// 修改群名称
        DATA_LOADING.show()
        val service = NIMClient.getService(TeamService::class.java)
        service.updateTeamFields(teamId, params).setCallback(object : RequestCallbackWrapper<Void>() {
            override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                ConfigIM.debug("updateTeamFields: $code ${exception?.toString()}")
                DATA_LOADING.dismiss()
                // Any code other than 200 posts nothing, so observers hear only about success,
                // while the loading state is dismissed either way.
                if (code == 200) {
                    updateTeamNameLiveData.value = true
                }
            }
        })
    }

}
