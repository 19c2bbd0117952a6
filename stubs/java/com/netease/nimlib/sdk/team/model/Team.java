// Stand-in for the NetEase IM SDK (com.netease.nimlib): a team as the logged-in account sees it.
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.team.constant.TeamBeInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamExtensionUpdateModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamUpdateModeEnum;
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum;

import java.io.Serializable;

public interface Team extends Serializable {
    String getId();

    String getName();

    String getIcon();

    TeamTypeEnum getType();

    VerifyTypeEnum getVerifyType();

    TeamInviteModeEnum getTeamInviteMode();

    TeamBeInviteModeEnum getTeamBeInviteMode();

    TeamUpdateModeEnum getTeamUpdateMode();

    TeamExtensionUpdateModeEnum getTeamExtensionUpdateMode();

    String getAnnouncement();

    // Whether the logged-in account is a member.
    boolean isMyTeam();

    TeamMessageNotifyTypeEnum getMessageNotifyType();
}
