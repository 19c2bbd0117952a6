// Stand-in for the NetEase IM SDK (com.netease.nimlib): TeamService and TeamServiceObserver for one
// account (the logged-in one unless another is named), answered by NimServerStore. Every change
// posts a team notification message to the members and fires the team observers.
package com.netease.nimlib.server;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.TeamServiceObserver;
import com.netease.nimlib.sdk.team.constant.TeamBeInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamExtensionUpdateModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamUpdateModeEnum;
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.team.model.UpdateTeamAttachment;
import com.netease.nimlib.session.c;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs every team call against NimServerStore's in-memory TeamData for the account that me()
 * gives. check gates each change and returns NO_PERMISSION for a Normal member wherever manager
 * rights are required, as for removals or when inviteMode or updateMode is Manager. No member is
 * ever deleted: removal, quitting and dismissal only clear inTeam. Added accounts join at once,
 * whatever verifyType or beInviteMode hold, and createTeam skips unknown or repeated invitees;
 * team ids are 1000000 plus the incremented teamSeq, so 3 gives "1000003". Membership and field
 * changes go through notice and then changed, while nick and mute changes call only changed.
 */
final class Teams implements TeamService, TeamServiceObserver {
    private final NimServerStore s;
    private final String as;

    Teams(NimServerStore s, String as) {
        this.s = s;
        this.as = as;
    }

    private String me() {
        return as != null ? as : s.account;
    }

    // OK when I am in the team (and a manager or the owner if asked).
    private int check(NimServerStore.TeamData t, boolean manager) {
        if (t == null) return NimServerStore.NO_TEAM;
        NimServerStore.Member m = t.member(me());
        if (m == null) return NimServerStore.NOT_IN_TEAM;
        return manager && m.type == TeamMemberType.Normal ? NimServerStore.NO_PERMISSION : NimServerStore.OK;
    }

    private static <T> InvocationFuture<T> fail(int code) {
        return NimServerStore.result(code, null);
    }

    private static InvocationFuture<Void> ok() {
        return NimServerStore.result(NimServerStore.OK, null);
    }

    @Override
    public Team queryTeamBlock(String teamId) {
        NimServerStore.TeamData t = s.teams.get(teamId);
        return t == null || !t.members.containsKey(me()) ? null : t.view(me());
    }

    @Override
    public InvocationFuture<Team> queryTeam(String teamId) {
        NimServerStore.TeamData t = s.teams.get(teamId);
        return t == null ? fail(NimServerStore.NO_TEAM) : NimServerStore.result(NimServerStore.OK, t.view(me()));
    }

    @Override
    public InvocationFuture<List<Team>> queryTeamList() {
        List<Team> list = new ArrayList<>();
        for (NimServerStore.TeamData t : s.teams.values()) {
            if (t.member(me()) != null) list.add(t.view(me()));
        }
        return NimServerStore.result(NimServerStore.OK, list);
    }

    @Override
    public TeamMember queryTeamMemberBlock(String teamId, String account) {
        NimServerStore.TeamData t = s.teams.get(teamId);
        NimServerStore.Member m = t == null ? null : t.members.get(account);
        return m == null ? null : NimServerStore.copy(m);
    }

    @Override
    public InvocationFuture<TeamMember> queryTeamMember(String teamId, String account) {
        if (!s.teams.containsKey(teamId)) return fail(NimServerStore.NO_TEAM);
        TeamMember m = queryTeamMemberBlock(teamId, account);
        return m == null ? fail(NimServerStore.NOT_FOUND) : NimServerStore.result(NimServerStore.OK, m);
    }

    // Everyone who was ever in the team; those who left answer isInTeam false.
    @Override
    public InvocationFuture<List<TeamMember>> queryMemberList(String teamId) {
        NimServerStore.TeamData t = s.teams.get(teamId);
        if (t == null) return fail(NimServerStore.NO_TEAM);
        return NimServerStore.result(NimServerStore.OK, NimServerStore.<TeamMember>copies(t.members.values()));
    }

    @Override
    public InvocationFuture<CreateTeamResult> createTeam(Map<TeamFieldEnum, Serializable> fields, TeamTypeEnum type,
                                                         String postscript, List<String> members) {
        String me = me();
        if (me == null || !s.accounts.containsKey(me)) return fail(NimServerStore.NOT_LOGGED_IN);
        NimServerStore.TeamData t = new NimServerStore.TeamData(String.valueOf(1000000 + ++s.teamSeq));
        t.type = type;
        apply(t, fields);
        t.join(me, TeamMemberType.Owner);
        ArrayList<String> invited = new ArrayList<>();
        for (String account : members) {
            if (s.accounts.containsKey(account) && t.member(account) == null) {
                t.join(account, TeamMemberType.Normal);
                invited.add(account);
            }
        }
        s.teams.put(t.id, t);
        notice(t, new MemberChangeAttachment(NotificationType.InviteMember, invited), Collections.<String>emptyList());
        return NimServerStore.result(NimServerStore.OK, new CreateTeamResult(t.view(me)));
    }

    // Answers the accounts that could not be added (unknown or already in).
    @Override
    public InvocationFuture<List<String>> addMembersEx(String teamId, List<String> accounts, String msg, String customInfo) {
        NimServerStore.TeamData t = s.teams.get(teamId);
        int code = check(t, t != null && t.inviteMode == TeamInviteModeEnum.Manager);
        if (code != NimServerStore.OK) return fail(code);
        ArrayList<String> added = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (String account : accounts) {
            if (s.accounts.containsKey(account) && t.member(account) == null) {
                t.join(account, TeamMemberType.Normal);
                added.add(account);
            } else {
                failed.add(account);
            }
        }
        if (!added.isEmpty()) notice(t, new MemberChangeAttachment(NotificationType.InviteMember, added), Collections.<String>emptyList());
        return NimServerStore.result(NimServerStore.OK, failed);
    }

    // The owner cannot be removed.
    @Override
    public InvocationFuture<Void> removeMembers(String teamId, List<String> accounts) {
        NimServerStore.TeamData t = s.teams.get(teamId);
        int code = check(t, true);
        if (code != NimServerStore.OK) return fail(code);
        ArrayList<String> removed = new ArrayList<>();
        for (String account : accounts) {
            NimServerStore.Member m = t.member(account);
            if (m != null && m.type != TeamMemberType.Owner) {
                m.inTeam = false;
                removed.add(account);
            }
        }
        if (!removed.isEmpty()) notice(t, new MemberChangeAttachment(NotificationType.KickMember, removed), removed);
        return ok();
    }

    @Override
    public InvocationFuture<Void> updateTeamFields(String teamId, Map<TeamFieldEnum, Serializable> fields) {
        NimServerStore.TeamData t = s.teams.get(teamId);
        int code = check(t, t != null && t.updateMode == TeamUpdateModeEnum.Manager);
        if (code != NimServerStore.OK) return fail(code);
        notice(t, new UpdateTeamAttachment(apply(t, fields)), Collections.<String>emptyList());
        return ok();
    }

    @Override
    public InvocationFuture<Void> updateTeam(String teamId, TeamFieldEnum field, Serializable value) {
        return updateTeamFields(teamId, Collections.singletonMap(field, value));
    }

    @Override
    public InvocationFuture<Void> updateMyTeamNick(String teamId, String nick) {
        NimServerStore.TeamData t = s.teams.get(teamId);
        int code = check(t, false);
        if (code != NimServerStore.OK) return fail(code);
        if (t.type == TeamTypeEnum.Normal) return fail(NimServerStore.NO_PERMISSION); // no team nicks in a Normal team
        t.member(me()).teamNick = nick;
        changed(t);
        return ok();
    }

    @Override
    public InvocationFuture<Void> muteTeam(String teamId, TeamMessageNotifyTypeEnum type) {
        NimServerStore.TeamData t = s.teams.get(teamId);
        int code = check(t, false);
        if (code != NimServerStore.OK) return fail(code);
        t.member(me()).notifyType = type;
        changed(t);
        return ok();
    }

    @Override
    public InvocationFuture<Void> quitTeam(String teamId) {
        NimServerStore.TeamData t = s.teams.get(teamId);
        int code = check(t, false);
        if (code != NimServerStore.OK) return fail(code);
        if (t.member(me()).type == TeamMemberType.Owner) return fail(NimServerStore.NO_PERMISSION);
        leave(t);
        return ok();
    }

    // Answers the two members whose roles changed.
    @Override
    public InvocationFuture<List<TeamMember>> transferTeam(String teamId, String account, boolean quit) {
        NimServerStore.TeamData t = s.teams.get(teamId);
        int code = check(t, true);
        if (code != NimServerStore.OK) return fail(code);
        NimServerStore.Member owner = t.member(me());
        NimServerStore.Member next = t.member(account);
        if (owner.type != TeamMemberType.Owner) return fail(NimServerStore.NO_PERMISSION);
        if (next == null || next == owner) return fail(NimServerStore.NOT_IN_TEAM);
        owner.type = TeamMemberType.Normal;
        next.type = TeamMemberType.Owner;
        notice(t, new MemberChangeAttachment(NotificationType.TransferOwner, NimServerStore.list(account)), Collections.<String>emptyList());
        List<TeamMember> changed = NimServerStore.<TeamMember>copies(java.util.Arrays.asList(next, owner));
        if (quit) leave(t);
        return NimServerStore.result(NimServerStore.OK, changed);
    }

    // Everyone leaves; the team stays queryable, with isMyTeam false.
    @Override
    public InvocationFuture<Void> dismissTeam(String teamId) {
        NimServerStore.TeamData t = s.teams.get(teamId);
        int code = check(t, true);
        if (code != NimServerStore.OK) return fail(code);
        if (t.member(me()).type != TeamMemberType.Owner) return fail(NimServerStore.NO_PERMISSION);
        List<String> members = t.active();
        for (String account : members) t.members.get(account).inTeam = false;
        notice(t, new NotificationAttachment(NotificationType.DismissTeam), members);
        return ok();
    }

    @Override
    public void observeTeamUpdate(Observer<List<Team>> observer, boolean register) {
        s.observe(NimServerStore.TEAM, observer, register);
    }

    private void leave(NimServerStore.TeamData t) {
        t.member(me()).inTeam = false;
        notice(t, new MemberChangeAttachment(NotificationType.LeaveTeam, NimServerStore.list(me())), NimServerStore.list(me()));
    }

    private static HashMap<TeamFieldEnum, Object> apply(NimServerStore.TeamData t, Map<TeamFieldEnum, ? extends Serializable> fields) {
        HashMap<TeamFieldEnum, Object> applied = new HashMap<>();
        for (Map.Entry<TeamFieldEnum, ? extends Serializable> e : fields.entrySet()) {
            Object v = e.getValue();
            switch (e.getKey()) {
                case Name: t.name = (String) v; break;
                case Announcement: t.announcement = (String) v; break;
                case ICON: t.icon = (String) v; break;
                case VerifyType: t.verifyType = (VerifyTypeEnum) v; break;
                case InviteMode: t.inviteMode = (TeamInviteModeEnum) v; break;
                case BeInviteMode: t.beInviteMode = (TeamBeInviteModeEnum) v; break;
                case TeamUpdateMode: t.updateMode = (TeamUpdateModeEnum) v; break;
                case TeamExtensionUpdateMode: t.extensionUpdateMode = (TeamExtensionUpdateModeEnum) v; break;
            }
            applied.put(e.getKey(), v);
        }
        return applied;
    }

    // Posts a notification message from me to the members (and to those in also).
    private void notice(NimServerStore.TeamData t, NotificationAttachment attachment, Collection<String> also) {
        c m = new c(t.id, SessionTypeEnum.Team, MsgTypeEnum.notification, attachment);
        m.setFromAccount(me());
        m.setFromNick(s.nick(me()));
        m.setStatus(MsgStatusEnum.success);
        Set<String> to = new LinkedHashSet<>(t.active());
        to.addAll(also);
        s.deliver(m, me(), to);
        changed(t);
    }

    private void changed(NimServerStore.TeamData t) {
        String client = s.account;
        if (client != null && t.members.containsKey(client)) s.fire(NimServerStore.TEAM, NimServerStore.list(t.view(client)));
    }
}
