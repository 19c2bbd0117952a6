/*
 * Sets the current user's nickname within one team through the IM team service and reports the
 * outcome as a Boolean.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.team.TeamService
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.app.ConfigIM

// 修改我的群昵称
class MsgTeamNickUpdateViewModel : AppViewModel() {

    val updateTeamNickLiveData = MutableLiveData<Boolean>()

    fun updateTeamNick(teamId: String, teamNick: String) {
        DATA_LOADING.show()
        val service = NIMClient.getService(TeamService::class.java)
        service.updateMyTeamNick(teamId, teamNick).setCallback(object : RequestCallbackWrapper<Void>() {
            override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                ConfigIM.debug("updateMyTeamNick: $code ${exception?.toString()}")
                DATA_LOADING.dismiss()
                // Unlike the other view models here, this also posts on failure: true only for
                // code 200, and false for any other code.
                updateTeamNickLiveData.value = (code == 200)
            }
        })
    }

}
