/*
 * Drives the team screens while logged in as ZHANG: creating, listing, renaming, announcements,
 * nicknames, muting, complaints, removing members and quitting, plus the notification lines a team
 * chat shows. Teams are seeded straight into the IM store with team(), screens open through info()
 * or chat(), and each test checks both the visible texts and what the store then reports for the
 * team or its members. Edit screens must finish on success, and resume() on the info screen is
 * then needed to see the change. quit() adds the checks that leaving finishes both the info and
 * chat screens and removes the team from the last message and recent contacts.
 */
package com.jalnoza.doujin.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnoza.doujin.R;
import com.jalnoza.doujin.entity.MsgChatParams;
import com.jalnoza.doujin.modules.msg.MsgChatFragment;
import com.jalnoza.doujin.modules.msg.MsgComplaintFragment;
import com.jalnoza.doujin.modules.msg.MsgCreateTeamFragment;
import com.jalnoza.doujin.modules.msg.MsgDeleteTeamMemberFragment;
import com.jalnoza.doujin.modules.msg.MsgMyTeamFragment;
import com.jalnoza.doujin.modules.msg.MsgTeamAnnouncementFragment;
import com.jalnoza.doujin.modules.msg.MsgTeamAnnouncementUpdateFragment;
import com.jalnoza.doujin.modules.msg.MsgTeamInfoFragment;
import com.jalnoza.doujin.modules.msg.MsgTeamNickUpdateFragment;
import com.jalnoza.doujin.modules.msg.MsgUpdateTeamNameFragment;
import com.jalnoza.doujin.modules.msg.MsgUserInfoFragment;
import com.lib.base.nav.FragmentParams;
import com.lib.base.nav.Navigation;
import com.lib.base.nav.NavigationActivity;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamBeInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamExtensionUpdateModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamUpdateModeEnum;
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum;
import com.netease.nimlib.sdk.team.model.Team;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Teams, from creating one to leaving it, and their notifications in the chat. */
public class TeamsTest extends SocialTestCase {

    /** A team that owner creates through the IM store, with only a name (the store's other defaults). */
    static String team(String owner, TeamTypeEnum type, String name, String... members) {
        Map<TeamFieldEnum, Serializable> fields = new HashMap<>();
        fields.put(TeamFieldEnum.Name, name);
        // The success callback stores the new id in a one-element array; the idle(0) that follows
        // comes before the id is read, and id[0] stays null if no answer arrives.
        String[] id = new String[1];
        // Members are the accounts invited besides the owner, and the postscript is empty.
        teams(owner).createTeam(fields, type, "", Arrays.asList(members)).setCallback(callback(r -> id[0] = r.getTeam().getId()));
        idle(0);
        return id[0];
    }

    static TeamService teams(String as) {
        return IM.serviceAs(as, TeamService.class);
    }

    static boolean inTeam(String teamId, String account) {
        // Queried as the account itself, so the answer reflects that member's own view of the
        // team.
        return teams(account).queryTeamMemberBlock(teamId, account).isInTeam();
    }

    static NavigationActivity info(String teamId) {
        return open(MsgTeamInfoFragment.class, new FragmentParams<>(new MsgChatParams(teamId, SessionTypeEnum.Team)));
    }

    static NavigationActivity chat(String teamId) {
        return open(MsgChatFragment.class, new FragmentParams<>(new MsgChatParams(teamId, SessionTypeEnum.Team)));
    }

    /** The team's verify, invite, be-invite, update and extension-update modes. */
    static List<Enum<?>> modes(Team t) {
        // The order matches OPEN, so the two lists can be compared with a single assertEquals.
        return Arrays.asList(t.getVerifyType(), t.getTeamInviteMode(), t.getTeamBeInviteMode(), t.getTeamUpdateMode(), t.getTeamExtensionUpdateMode());
    }

    /**
     * The modes expected on a team created through the app, and on an owner's team once its chat
     * has opened.
     */
    static final List<Enum<?>> OPEN = Arrays.asList(VerifyTypeEnum.Free, TeamInviteModeEnum.All, TeamBeInviteModeEnum.NoAuth,
            TeamUpdateModeEnum.All, TeamExtensionUpdateModeEnum.All);

    static MsgChatParams session(NavigationActivity chat) {
        // The same KEY_OBJECT argument that open put in the chat fragment's params.
        return (MsgChatParams) fragment(chat).getArguments().getSerializable("KEY_OBJECT");
    }

    /** Clicks the tile at the position in the team info's member grid (members, then "+" and "−"). */
    static void tile(NavigationActivity info, int position) {
        ((ViewGroup) view(info, R.id.listTeam)).getChildAt(position).performClick();
        idle(0);
    }

    static Dialog dialog(String expectedText) {
        // The message must match exactly; the dialog is returned so the caller can click its
        // buttons.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(expectedText, ((TextView) dialog.findViewById(R.id.tvMessageContent)).getText().toString());
        return dialog;
    }

    @Before
    public void logInAsZhang() throws Exception {
        login("gold10001");
    }

    @Test
    public void createTeamFromFriendsOpensItsChat() {
        befriend(ZHANG, LI);
        befriend(ZHANG, WANG);
        NavigationActivity create = open(MsgCreateTeamFragment.class, null);
        // Only friends are offered, under letter headers.
        assertEquals(Arrays.asList("选择联系人", "确定", "L", "李四", "W", "王五"), shown(create));
        clickText(create, "李四");
        clickText(create, "王五");
        click(create, R.id.tvConfirm);
        assertTrue(create.isFinishing());
        MsgChatParams session = session(screen(create, MsgChatFragment.class));
        assertEquals(SessionTypeEnum.Team, session.getType());
        Team team = teams(ZHANG).queryTeamBlock(session.getId());
        // The name joins the creator and the picked members with 、, in that order.
        assertEquals("张三、李四、王五", team.getName());
        assertEquals(TeamTypeEnum.Advanced, team.getType());
        assertEquals(OPEN, modes(team));
        assertTrue(inTeam(team.getId(), LI) && inTeam(team.getId(), WANG));
    }

    @Test
    public void plusTileAddsMembers() {
        befriend(ZHANG, WANG);
        String id = team(ZHANG, TeamTypeEnum.Advanced, "群", LI);
        NavigationActivity info = info(id);
        // With two members, position 2 is the "+" tile that follows the member tiles.
        tile(info, 2);
        NavigationActivity add = screen(info, MsgCreateTeamFragment.class);
        clickText(add, "王五");
        click(add, R.id.tvConfirm);
        assertTrue(add.isFinishing());
        assertTrue(inTeam(id, WANG));
        resume(info);
        // The title counts members in full-width brackets: 3 once WANG has joined.
        assertEquals("聊天信息（3）", text(info, R.id.tvTitle));
    }

    @Test
    public void myTeamsListsMyTeamsAndOpensTheirChat() {
        team(ZHANG, TeamTypeEnum.Advanced, "早盘群", LI);
        String id = team(LI, TeamTypeEnum.Advanced, "复盘群", ZHANG);
        team(LI, TeamTypeEnum.Advanced, "别人的群", WANG);
        NavigationActivity mine = open(MsgMyTeamFragment.class, null);
        // Only the teams ZHANG belongs to, whether as owner or as member; LI's team with WANG is
        // absent.
        assertEquals(Arrays.asList("我的群聊", "早盘群", "复盘群"), shown(mine));
        clickText(mine, "复盘群");
        assertEquals(new MsgChatParams(id, SessionTypeEnum.Team), session(screen(mine, MsgChatFragment.class)));
    }

    @Test
    public void teamInfoShowsMembersAndTheOwnerRemovesOne() {
        String id = team(ZHANG, TeamTypeEnum.Advanced, "周末群", LI, WANG);
        NavigationActivity info = info(id);
        List<String> shown = shown(info);
        assertEquals(Arrays.asList("聊天信息（3）", "张三", "李四", "王五", "群聊名称", "周末群", "群公告", "未设置"), shown.subList(0, 8));
        // For an owner: 3 member tiles plus "+" and "−" make 5 children.
        assertEquals(5, ((ViewGroup) view(info, R.id.listTeam)).getChildCount());
        // Position 1 is LI, the second member tile.
        tile(info, 1);
        assertTrue(shown(screen(info, MsgUserInfoFragment.class)).contains("李四"));

        // Position 4 is the "−" tile, after 3 members and "+".
        tile(info, 4);
        NavigationActivity remove = screen(info, MsgDeleteTeamMemberFragment.class);
        // The removal list leaves out the owner.
        assertEquals(Arrays.asList("移除群成员", "移除", "李四", "王五"), shown(remove));
        clickText(remove, "王五");
        click(remove, R.id.tvConfirm);
        assertTrue(remove.isFinishing());
        assertFalse(inTeam(id, WANG));
        resume(info);
        assertEquals("聊天信息（2）", text(info, R.id.tvTitle));
    }

    /** The member list answers after the screen is gone, and finds no view to fill. */
    @Test
    public void leavingTheRemoveScreenBeforeItsMembersCome() {
        // The screen goes through its whole lifecycle and is destroyed before any idle; the
        // idle(0) then delivers the member list to a fragment with no view, and the test passes as
        // long as nothing throws.
        String id = team(ZHANG, TeamTypeEnum.Advanced, "周末群", LI);
        Application app = RuntimeEnvironment.getApplication();
        Navigation.jumpFragment(app, MsgDeleteTeamMemberFragment.class, new FragmentParams<>(id));
        Robolectric.buildActivity(NavigationActivity.class, Shadows.shadowOf(app).getNextStartedActivity())
                .create().start().resume().pause().stop().destroy();
        idle(0);
    }

    @Test
    public void teamNameIsChangedAndBlankRefused() {
        String id = team(ZHANG, TeamTypeEnum.Advanced, "周末群", LI);
        NavigationActivity info = info(id);
        click(info, R.id.llTeamName);
        NavigationActivity name = screen(info, MsgUpdateTeamNameFragment.class);
        // A single space counts as blank.
        type(name, R.id.etName, " ");
        click(name, R.id.tvSave);
        assertEquals("请输入群名称", toast());
        type(name, R.id.etName, "读书会");
        click(name, R.id.tvSave);
        assertEquals("修改成功", toast());
        assertTrue(name.isFinishing());
        // Read as LI, so the new name is in the store and not only on ZHANG's screen.
        assertEquals("读书会", teams(LI).queryTeamBlock(id).getName());
        resume(info);
        assertEquals("读书会", text(info, R.id.tvTeamName));
    }

    @Test
    public void announcementIsPublishedShownAndBlankRefused() {
        String id = team(ZHANG, TeamTypeEnum.Advanced, "周末群", LI);
        NavigationActivity info = info(id);
        click(info, R.id.llAnnouncement);
        NavigationActivity edit = screen(info, MsgTeamAnnouncementUpdateFragment.class);
        // Publishing with empty content is refused with a toast.
        click(edit, R.id.tvPublish);
        assertEquals("请输入公告内容", toast());
        type(edit, R.id.etContent, "周六九点集合");
        click(edit, R.id.tvPublish);
        assertEquals("发布成功", toast());
        assertTrue(edit.isFinishing());
        resume(info);
        assertEquals("周六九点集合", text(info, R.id.tvAnnouncement));

        click(info, R.id.llAnnouncement);
        NavigationActivity read = screen(info, MsgTeamAnnouncementFragment.class);
        List<String> shown = shown(read);
        // The reading screen shows the title, 编辑, the creator's name, then a time line, then the
        // content.
        assertEquals(Arrays.asList("群公告", "编辑", "张三"), shown.subList(0, 3));
        // The time line starts with today's date as yyyy.MM.dd and a space; the actual text is the
        // failure message.
        assertTrue(shown.get(3), shown.get(3).startsWith(new java.text.SimpleDateFormat("yyyy.MM.dd ").format(new java.util.Date())));
        assertEquals("周六九点集合", shown.get(4));
        click(read, R.id.tvEdit);
        NavigationActivity again = screen(read, MsgTeamAnnouncementUpdateFragment.class);
        // The edit screen opens prefilled with the published text.
        assertEquals("周六九点集合", text(again, R.id.etContent));
    }

    @Test
    public void myNicknameIsSetBlankRefusedAndNormalTeamsExplain() {
        String id = team(ZHANG, TeamTypeEnum.Advanced, "周末群", LI);
        NavigationActivity info = info(id);
        click(info, R.id.llMyName);
        NavigationActivity nick = screen(info, MsgTeamNickUpdateFragment.class);
        type(nick, R.id.etName, "");
        click(nick, R.id.tvSave);
        assertEquals("请输入我在本群昵称", toast());
        type(nick, R.id.etName, "老张");
        click(nick, R.id.tvSave);
        assertEquals("修改成功", toast());
        assertTrue(nick.isFinishing());
        // Read as LI, so the nickname is stored on ZHANG's membership for other members too.
        assertEquals("老张", teams(LI).queryTeamMemberBlock(id, ZHANG).getTeamNick());
        resume(info);
        assertEquals("老张", text(info, R.id.tvMyName));

        // A Normal team, created by LI, whose nickname screen is opened directly with the team id
        // as its params.
        String normal = team(LI, TeamTypeEnum.Normal, "讨论组", ZHANG);
        NavigationActivity nick2 = open(MsgTeamNickUpdateFragment.class, new FragmentParams<>(normal));
        type(nick2, R.id.etName, "老张");
        click(nick2, R.id.tvSave);
        // For a Normal team the save shows a dialog instead of a toast; the screen stays open and
        // no nickname is stored.
        dialog("该群聊为普通群，无法设置我在本群的昵称，如需设置请用新版本创建群聊");
        assertFalse(nick2.isFinishing());
        assertNull(teams(LI).queryTeamMemberBlock(normal, ZHANG).getTeamNick());
    }

    @Test
    public void muteSwitchTurnsNotificationsOffAndOn() {
        // LI owns the team and ZHANG is a plain member here.
        String id = team(LI, TeamTypeEnum.Advanced, "周末群", ZHANG);
        NavigationActivity info = info(id);
        assertEquals(3, ((ViewGroup) view(info, R.id.listTeam)).getChildCount()); // a member has no "−" tile
        click(info, R.id.llMute);
        assertEquals(View.VISIBLE, view(info, R.id.llMuteOpen).getVisibility());
        // Mute is read as ZHANG, the account that turned it on.
        assertEquals(TeamMessageNotifyTypeEnum.Mute, teams(ZHANG).queryTeamBlock(id).getMessageNotifyType());
        click(info, R.id.llMute);
        assertEquals(View.GONE, view(info, R.id.llMuteOpen).getVisibility());
        assertEquals(TeamMessageNotifyTypeEnum.All, teams(ZHANG).queryTeamBlock(id).getMessageNotifyType());
    }

    @Test
    public void complaintAboutATeamHasReportType2() {
        String id = team(LI, TeamTypeEnum.Advanced, "周末群", ZHANG);
        NavigationActivity info = info(id);
        click(info, R.id.tvComplaint);
        NavigationActivity complaint = screen(info, MsgComplaintFragment.class);
        int before = server.complaints(ZHANG).size();
        type(complaint, R.id.etContent, "群里发广告");
        click(complaint, R.id.tvConfirm);
        waitFor(() -> "提交成功".equals(toast()));
        // For a team, toCustomerId is the team id and reportType is 2.
        assertEquals("{content=群里发广告, toCustomerId=" + id + ", reportType=2}", server.complaints(ZHANG).get(before).toString());
    }

    /** Quits from the team info with the team's chat open below it. */
    private static void quit(String id) {
        // A message from LI gives the team a last message and a recent-contact entry, so the
        // checks after quitting have something that must be gone.
        IM.sendAs(LI, MessageBuilder.createTextMessage(id, SessionTypeEnum.Team, "大家好"));
        idle(0);
        NavigationActivity chat = chat(id);
        NavigationActivity info = info(id);
        click(info, R.id.tvQuit);
        // The quit asks for confirmation in a dialog; its confirm button is clicked directly.
        dialog("删除并退出后，将不再接收此群聊信息").findViewById(R.id.tvMessageConfirm).performClick();
        idle(600);
        assertTrue(info.isFinishing());
        assertTrue(chat.isFinishing());
        MsgService msgs = IM.serviceAs(ZHANG, MsgService.class);
        // After quitting, ZHANG has no last message for the team.
        assertNull(msgs.queryLastMessage(id, SessionTypeEnum.Team));
        List<RecentContact>[] recents = new List[1];
        // Recent contacts come through a callback, captured in a one-element array and read after
        // the idle(0).
        msgs.queryRecentContacts().setCallback(callback(list -> recents[0] = list));
        idle(0);
        for (RecentContact c : recents[0]) assertNotEquals(id, c.getContactId());
    }

    @Test
    public void aMemberQuits() {
        // LI owns the team; only ZHANG leaves and WANG stays.
        String id = team(LI, TeamTypeEnum.Advanced, "周末群", ZHANG, WANG);
        quit(id);
        assertFalse(inTeam(id, ZHANG));
        assertTrue(inTeam(id, WANG));
    }

    @Test
    public void theOwnerTransfersToTheNextMemberAndLeaves() {
        // ZHANG owns the team with LI then WANG; ownership passes to LI, the first member given,
        // and WANG stays.
        String id = team(ZHANG, TeamTypeEnum.Advanced, "周末群", LI, WANG);
        quit(id);
        assertFalse(inTeam(id, ZHANG));
        assertEquals(TeamMemberType.Owner, teams(LI).queryTeamMemberBlock(id, LI).getType());
        assertTrue(inTeam(id, WANG));
    }

    @Test
    public void theOwnerAloneDismissesTheTeam() {
        String id = team(ZHANG, TeamTypeEnum.Advanced, "独角戏", LI);
        // LI leaves first, so ZHANG is the only member and the quit dismisses the team.
        teams(LI).quitTeam(id);
        quit(id);
        assertFalse(inTeam(id, ZHANG));
        // After dismissal the team is no longer ZHANG's team.
        assertFalse(teams(ZHANG).queryTeamBlock(id).isMyTeam());
    }

    @Test
    public void theOwnersChatOpensPermissionsAndShowsTeamNotifications() {
        String id = team(ZHANG, TeamTypeEnum.Advanced, "周末群", LI);
        NavigationActivity chat = chat(id);
        assertEquals(OPEN, modes(teams(ZHANG).queryTeamBlock(id)));

        // These changes are made as LI, a plain member, which the OPEN modes allow.
        teams(LI).updateTeam(id, TeamFieldEnum.Name, "读书会");
        // The announcement is a JSON list of entries with creator and content; the chat renders it
        // as 群公告：周六见.
        teams(LI).updateTeam(id, TeamFieldEnum.Announcement, "[{\"creator\":\"10002\",\"content\":\"周六见\"}]");
        teams(LI).addMembersEx(id, Collections.singletonList(WANG), "", "");
        idle(300);
        List<String> shown = shown(chat);
        // Positions 0 and 3 to 7 of the shown texts: the title, then the notifications in the
        // order they happened; positions 1 and 2 are skipped.
        assertEquals(Arrays.asList("读书会", "张三 邀请 李四 加入群聊", "群权限已更新", "李四 将群名称修改为 读书会", "群公告：周六见", "李四 邀请 王五 加入群聊"),
                Arrays.asList(shown.get(0), shown.get(3), shown.get(4), shown.get(5), shown.get(6), shown.get(7)));
        // ivInfo stays visible while ZHANG is still a member.
        assertEquals(View.VISIBLE, view(chat, R.id.ivInfo).getVisibility());
    }

    @Test
    public void aRemovedMembersChatHidesInfo() {
        String id = team(LI, TeamTypeEnum.Advanced, "周末群", ZHANG, WANG);
        // LI removes ZHANG before the chat opens; the chat then shows the removal notice and hides
        // ivInfo.
        teams(LI).removeMembers(id, Collections.singletonList(ZHANG));
        idle(0);
        NavigationActivity chat = chat(id);
        idle(300);
        assertTrue(shown(chat).toString(), shown(chat).contains("李四 将 张三 移出群聊"));
        assertEquals(View.GONE, view(chat, R.id.ivInfo).getVisibility());
    }
}
