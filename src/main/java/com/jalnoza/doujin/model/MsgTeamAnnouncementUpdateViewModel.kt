/*
 * Replaces a team's announcement through NIM and signals success with true.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.entity.IMAnnouncement

class MsgTeamAnnouncementUpdateViewModel : AppViewModel() {

    //修改群公告
    val updateTeamAnnouncementLiveData =
        MutableLiveData<Boolean?>()

    /**
     * content is wrapped by IMAnnouncement.toJsonStr with an empty first argument, and that string
     * is stored as the team's Announcement field.
     */
    fun updateTeamAnnouncement(teamId: String, content: String) {
        DATA_LOADING.show()
        val value = IMAnnouncement.toJsonStr(
            "",
            content
        )
        NIMClient.getService(TeamService::class.java)
            .updateTeam(
                teamId,
                TeamFieldEnum.Announcement, value
            ).setCallback(object : RequestCallbackWrapper<Void?>() {
                override fun onResult(
                    code: Int,
                    result: Void?,
                    exception: Throwable?
                ) {
                    ConfigIM.debug("updateTeam: " + code + ' ' + exception?.toString())
                    // Only code 200 posts true. Other codes just close the dialog and leave the
                    // LiveData unchanged, so the observer gets no failure signal.
                    DATA_LOADING.dismiss()
                    if (code == 200) {
                        updateTeamAnnouncementLiveData.setValue(true)
                    }
                }
            })
    }
}
