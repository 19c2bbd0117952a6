// Stand-in for the NetEase IM SDK (com.netease.nimlib): a team member.
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.team.constant.TeamMemberType;

import java.io.Serializable;

public interface TeamMember extends Serializable {
    String getAccount();

    TeamMemberType getType();

    String getTeamNick();

    boolean isInTeam();
}
