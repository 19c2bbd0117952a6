/*
 * Holds the state of one chat screen for the NIM session given by MsgChatParams. setMsgListener
 * registers SDK observers that pass on new messages and status changes, filtered to this session's
 * id, into LiveData. loadHistoryMsgList pages backward through history from mAnchorMsg, which it
 * keeps between calls, so each call continues where the previous page ended. checkTeamMode
 * compares an advanced team's settings with the wanted permissive ones and updates them when the
 * current user may do so. onCleared unregisters the observers currently held in the two fields, so
 * setMsgListener is expected to run once per ViewModel.
 */
package com.jalnoza.doujin.model

import androidx.lifecycle.MutableLiveData
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.constant.TeamBeInviteModeEnum
import com.netease.nimlib.sdk.team.constant.TeamExtensionUpdateModeEnum
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum
import com.netease.nimlib.sdk.team.constant.TeamInviteModeEnum
import com.netease.nimlib.sdk.team.constant.TeamMemberType
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum
import com.netease.nimlib.sdk.team.constant.TeamUpdateModeEnum
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.entity.MsgChatParams
import com.jalnoza.doujin.entity.User
import com.jalnoza.doujin.util.nim.IMTeam
import com.jalnoza.doujin.util.nim.IMUser
import com.jalnoza.doujin.util.nim.NimMsgUtil
import java.io.Serializable
import java.util.HashMap

class MsgChatViewModel : AppViewModel() {

    //消息监听
    private var mMsgObserver: Observer<List<IMMessage>>? =
        null
    private var mMsgStatusObserver: Observer<IMMessage>? =
        null
    val newMsgLiveData =
        MutableLiveData<List<IMMessage>>()
    val msgStatusLiveData =
        MutableLiveData<IMMessage>()
    fun setMsgListener(params: MsgChatParams) {
        //消息接收监听
        mMsgObserver = Observer<List<IMMessage>> { list ->
            if (list == null || list.isEmpty()) {
                return@Observer
            }
            // A batch may mix sessions; only this chat's messages are kept.
            val own = list.filter { it.sessionId == params.id }
            // If nothing in the batch belongs to this chat, the LiveData keeps its old value
            // rather than being set to an empty list.
            if (own.isEmpty()) {
                return@Observer
            }
            newMsgLiveData.setValue(own)
        }
        NIMClient.getService(
            MsgServiceObserve::class.java
        ).observeReceiveMessage(mMsgObserver, true)

        //消息状态变化监听
        mMsgStatusObserver = Observer<IMMessage> { message ->
            if (message == null || message.sessionId != params.id) {
                return@Observer
            }
            msgStatusLiveData.setValue(message)
        }
        // The instance is kept in the field because onCleared must pass this same observer with
        // false to unregister it.
        NIMClient.getService(
            MsgServiceObserve::class.java
        ).observeMsgStatus(mMsgStatusObserver, true)
    }

    //历史消息
    private var mAnchorMsg: IMMessage? = null
    val historyMsgLiveData =
        MutableLiveData<List<IMMessage>>()
    /**
     * On the first call the anchor is the session's newest message, and lastMsg keeps it so it can
     * be appended to the page. On later calls lastMsg stays null and the anchor is the first
     * element of the previous page. With the last query argument true, results come in ascending
     * order, and the appended newest message ends the first page.
     */
    fun loadHistoryMsgList(params: MsgChatParams) {
        var lastMsg: IMMessage? = null
        if (mAnchorMsg == null) {
            mAnchorMsg = NIMClient.getService(MsgService::class.java)
                .queryLastMessage(params.id, params.type)
            lastMsg = mAnchorMsg
        }
        // A session with no messages posts an empty list without querying, and the anchor stays
        // null so the next call tries queryLastMessage again.
        if (mAnchorMsg == null) {
            historyMsgLiveData.setValue(emptyList())
            return
        }
        //首次加载时最后一条消息会追加到结果中，因此少查一条
        val limit = if (lastMsg != null) 49 else 50
        NIMClient.getService(
            MsgService::class.java
        ).queryMessageListEx(
            mAnchorMsg,
            QueryDirectionEnum.QUERY_OLD,
            limit,
            true
        ).setCallback(object : RequestCallbackWrapper<MutableList<IMMessage>?>() {
            override fun onResult(
                code: Int,
                result: MutableList<IMMessage>?,
                exception: Throwable?
            ) {
                ConfigIM.debug("queryMessageListEx: " + code + ' ' + exception?.toString())
                // On failure an empty list is posted and the anchor is left unchanged, so a retry
                // asks for the same page again.
                if (code != 200 || result == null) {
                    historyMsgLiveData.setValue(emptyList())
                    return
                }
                if (lastMsg != null) {
                    result.add(lastMsg)
                }
                // An empty page keeps the old anchor, so further calls repeat the same query and
                // keep posting empty lists.
                if (!result.isEmpty()) {
                    // The first element is the oldest in the page and becomes the starting point
                    // for the next, older page.
                    mAnchorMsg = result[0]
                }
                historyMsgLiveData.setValue(result)
            }
        })
    }

    //发送消息
    fun sendMsg(message: IMMessage) {
        // The send result isn't handled here; status changes of this chat's messages come back
        // through msgStatusLiveData.
        NimMsgUtil.sendMsg(
            message,
            false,
            null
        )
    }

    //群聊模式检查的错误提示
    val teamErrorTipLiveData =
        MutableLiveData<String>()

    /**
     * Runs only for Team sessions and stops silently when IMTeam has no teamOrigin. Example: an
     * advanced team has InviteMode Manager and VerifyType Apply, and the viewer is an ordinary
     * member. The map gets two entries, isShowTip is true, the tip is shown, and no update is
     * sent.
     */
    fun checkTeamMode(params: MsgChatParams) {
        if (params.type != SessionTypeEnum.Team) {
            return
        }
        val team =
            IMTeam.getIMTeam(params.id).teamOrigin ?: return
        //非高级群时，弹出提示
        if (team.type != TeamTypeEnum.Advanced) {
            teamErrorTipLiveData.setValue("测试版本提示：群聊类型为NORMAL，请截图反馈")
            return
        }
        var isShowTip = false
        // Holds only the fields that differ from the wanted value, mapped to their new value, and
        // is sent whole to updateTeamFields.
        val updateTeamParams = HashMap<TeamFieldEnum, Serializable?>()
        //非自由加入， 修改为自由加入
        if (team.verifyType != VerifyTypeEnum.Free) {
            updateTeamParams[TeamFieldEnum.VerifyType] =
                VerifyTypeEnum.Free
        }
        //群成员邀请构成员最低权限限制， 修改为群成员
        if (team.teamInviteMode != TeamInviteModeEnum.All) {
            // Only the two invitation settings raise isShowTip. Differences in verify type or
            // update modes are fixed quietly and never show the tip.
            isShowTip = true
            updateTeamParams[TeamFieldEnum.InviteMode] =
                TeamInviteModeEnum.All
        }
        //被邀请人同意方式， 修改为不需要同意
        if (team.teamBeInviteMode != TeamBeInviteModeEnum.NoAuth) {
            isShowTip = true
            updateTeamParams[TeamFieldEnum.BeInviteMode] =
                TeamBeInviteModeEnum.NoAuth
        }
        //群资料修改权限， 修改为所有人
        if (team.teamUpdateMode != TeamUpdateModeEnum.All) {
            updateTeamParams[TeamFieldEnum.TeamUpdateMode] =
                TeamUpdateModeEnum.All
        }
        //群扩展修改权限， 修改为所有人
        if (team.teamExtensionUpdateMode != TeamExtensionUpdateModeEnum.All) {
            updateTeamParams[TeamFieldEnum.TeamExtensionUpdateMode] =
                TeamExtensionUpdateModeEnum.All
        }
        // A team already set as wanted needs no member lookup and no request.
        if (updateTeamParams.isEmpty()) {
            return
        }
        // The current user's membership record in this team. If there is none, the method ends
        // without a tip.
        val person =
            IMUser.getIMUser(User.getUser().id, params.id).teamUserOrigin ?: return
        // Only an owner or manager sends the update. Others just get the tip when an invitation
        // setting differs.
        if (person.type != TeamMemberType.Owner && person.type != TeamMemberType.Manager) {
            if (isShowTip) {
                teamErrorTipLiveData.setValue(
                    "测试版本提示：群聊邀请权限未开放，请截图反馈"
                )
            }
            return
        }
        //修改群属性
        NIMClient.getService(TeamService::class.java)
            .updateTeamFields(params.id, updateTeamParams)
            .setCallback(object : RequestCallbackWrapper<Void?>() {
                override fun onResult(
                    code: Int,
                    result: Void?,
                    exception: Throwable?
                ) {
                    ConfigIM.debug("updateTeamFields: " + code + ' ' + exception?.toString())
                    // Success needs no message. On failure the tip is shown only if an invitation
                    // setting was part of the update.
                    if (code == 200) {
                        return
                    }
                    if (isShowTip) {
                        teamErrorTipLiveData.setValue(
                            "测试版本提示：群聊邀请权限未开放，请截图反馈"
                        )
                    }
                }
            })
    }

    //销毁
    override fun onCleared() {
        super.onCleared()
        // The fields are null if setMsgListener never ran; the same instances are passed with
        // false to unregister them.
        if (mMsgObserver != null) {
            NIMClient.getService(
                MsgServiceObserve::class.java
            ).observeReceiveMessage(mMsgObserver, false)
        }
        if (mMsgStatusObserver != null) {
            NIMClient.getService(
                MsgServiceObserve::class.java
            ).observeMsgStatus(mMsgStatusObserver, false)
        }
    }
}
