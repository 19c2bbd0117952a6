// Stand-in for the NetEase IM SDK (com.netease.nimlib): teams of the logged-in account.
package com.netease.nimlib.sdk.team;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface TeamService {
    Team queryTeamBlock(String teamId);

    InvocationFuture<Team> queryTeam(String teamId);

    InvocationFuture<List<Team>> queryTeamList();

    TeamMember queryTeamMemberBlock(String teamId, String account);

    InvocationFuture<TeamMember> queryTeamMember(String teamId, String account);

    InvocationFuture<List<TeamMember>> queryMemberList(String teamId);

    InvocationFuture<CreateTeamResult> createTeam(Map<TeamFieldEnum, Serializable> fields, TeamTypeEnum type, String postscript, List<String> members);

    // Answers the accounts that could not be added.
    InvocationFuture<List<String>> addMembersEx(String teamId, List<String> accounts, String msg, String customInfo);

    InvocationFuture<Void> removeMembers(String teamId, List<String> accounts);

    InvocationFuture<Void> updateTeamFields(String teamId, Map<TeamFieldEnum, Serializable> fields);

    InvocationFuture<Void> updateTeam(String teamId, TeamFieldEnum field, Serializable value);

    InvocationFuture<Void> updateMyTeamNick(String teamId, String nick);

    InvocationFuture<Void> muteTeam(String teamId, TeamMessageNotifyTypeEnum type);

    // The owner cannot quit: transfer or dismiss first.
    InvocationFuture<Void> quitTeam(String teamId);

    InvocationFuture<List<TeamMember>> transferTeam(String teamId, String account, boolean quit);

    InvocationFuture<Void> dismissTeam(String teamId);
}
