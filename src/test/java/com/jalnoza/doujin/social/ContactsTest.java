/*
 * Drives the contacts screens under Robolectric while logged in as the seed account ZHANG. Each
 * test seeds friendships or blacklists directly in the IM store, opens a screen through the tab
 * host or through open, then clicks and types and compares the visible texts in their order.
 * Screens that a click starts are picked up with screen, which also checks their fragment class.
 * Every test is then checked against what the IM store or the app server holds afterwards. JUnit
 * runs the base class's clearing step before the login here, so each test starts with no friends,
 * blacklist entries or teams.
 */
package com.jalnoza.doujin.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnoza.doujin.R;
import com.jalnoza.doujin.entity.MsgChatParams;
import com.jalnoza.doujin.modules.msg.MsgChatFragment;
import com.jalnoza.doujin.modules.msg.MsgComplaintFragment;
import com.jalnoza.doujin.modules.msg.MsgCreateTeamFragment;
import com.jalnoza.doujin.modules.msg.MsgMyTeamFragment;
import com.jalnoza.doujin.modules.msg.MsgSearchUserFragment;
import com.jalnoza.doujin.modules.msg.MsgUpdateUserAliasFragment;
import com.jalnoza.doujin.modules.msg.MsgUserInfoFragment;
import com.jalnoza.doujin.modules.tab.TabActivity;
import com.jalnoza.doujin.modules.tab.TabFriendFragment;
import com.lib.base.nav.FragmentParams;
import com.lib.base.nav.NavigationActivity;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The contacts tab, adding a friend by search, a user's profile. */
public class ContactsTest extends SocialTestCase {

    /**
     * Content view of the latest popup window that the application shadow recorded; the "+" menu
     * is read through it because clickText on an activity searches only that activity's decor
     * view.
     */
    private static View popup() {
        return org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Opens the user profile screen for an account as a one-to-one (P2P) session, using the same
     * params type the chat screen takes.
     */
    private static NavigationActivity profile(String id) {
        return open(MsgUserInfoFragment.class, new FragmentParams<>(new MsgChatParams(id, SessionTypeEnum.P2P)));
    }

    @Before
    public void logInAsZhang() throws Exception {
        login("gold10001");
    }

    @Test
    public void contactsTabListsFriendsAtoZAndFilters() {
        // Two extra accounts whose display names land under different letter headers, "阿明" under A
        // and "Bob" under B in the expected list.
        IM.registerAccount("20001", "t", "阿明", "", "13900000001");
        IM.registerAccount("20002", "t", "Bob", "", "13900000002");
        for (String id : new String[]{LI, WANG, "20001", "20002"}) befriend(ZHANG, id);
        // WANG stays a friend but is blacklisted; the expected list leaves him out and counts 3,
        // so blacklisted friends are hidden from the tab.
        IM.serviceAs(ZHANG, FriendService.class).addToBlackList(WANG);
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        click(tabs, R.id.tabNews);
        // The friend fragment is found among the activity's fragments by its type after the tab
        // click, not by tag or id.
        View tab = tabs.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TabFriendFragment).findFirst().get().requireView();
        // Rows come grouped under letter headers, each giving the name and then the phone, and the
        // footer counts the friends shown: 阿明, Bob and 李四 give 共3人.
        assertEquals(Arrays.asList("好友", "+", "搜索好友", "我的群聊", "A", "阿明", "13900000001", "B", "Bob",
                "13900000002", "L", "李四", "13800000002", "共3人"), texts(tab));
        ViewGroup rows = tab.findViewById(R.id.listFriends);
        // The membership badge is checked by drawable resource id, read back through
        // shownResource.
        assertEquals(R.drawable.me_member_svip, shownResource(rows.getChildAt(3).findViewById(R.id.ivMember)));

        TextView search = tab.findViewById(R.id.etAccount);
        // Typing "李" keeps only the matching row and recounts it as 共1人; tvHint goes GONE, and
        // "搜索好友" and "我的群聊" drop out of the shown texts.
        search.setText("李");
        // An idle(0) follows each setText so that the filtered list is in the views before they
        // are read.
        idle(0);
        assertEquals(View.GONE, tab.findViewById(R.id.tvHint).getVisibility());
        assertEquals(Arrays.asList("好友", "+", "李", "L", "李四", "13800000002", "共1人"), texts(tab));
        search.setText("xyz");
        idle(0);
        // A filter that matches nothing replaces the whole list and counter with the single text
        // 没有找到好友.
        assertEquals(Arrays.asList("好友", "+", "xyz", "没有找到好友"), texts(tab));

        // Clearing the filter brings "我的群聊" and the rows back, which clickText needs because it
        // matches only visible views.
        search.setText("");
        idle(0);
        clickText(tab, "我的群聊");
        // screen takes the started intent and asserts the fragment it opens; the returned activity
        // is not needed here.
        screen(tabs, MsgMyTeamFragment.class);
        clickText(tab, "李四");
        assertTrue(shown(screen(tabs, MsgUserInfoFragment.class)).contains("李四"));
    }

    @Test
    public void morePopupOpensSearchAndCreateTeam() {
        // With null params the friend tab fragment opens on its own in the Navigation host rather
        // than inside TabActivity.
        NavigationActivity tab = open(TabFriendFragment.class, null);
        click(tab, R.id.tvAdd);
        clickText(popup(), "添加好友");
        screen(tab, MsgSearchUserFragment.class);
        // Each click on tvAdd opens a new popup, so popup() is read again after the second click.
        click(tab, R.id.tvAdd);
        clickText(popup(), "发起群聊");
        screen(tab, MsgCreateTeamFragment.class);
    }

    @Test
    public void searchAddsAFriend() {
        NavigationActivity search = open(MsgSearchUserFragment.class, null);
        // The user lookup answers over HTTP, so waitFor polls until llUser becomes visible rather
        // than relying on the single idle inside type.
        type(search, R.id.etAccount, "gold10002");
        waitFor(() -> view(search, R.id.llUser).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("添加好友", "gold10002", "取消", "李四", "加为好友"), shown(search));
        assertEquals(R.drawable.me_member_svip, shownResource(view(search, R.id.ivMember)));

        // The add is checked from LI's side: afterwards LI's friend service counts ZHANG as a
        // friend.
        click(search, R.id.tvAdd);
        assertEquals("添加成功", toast());
        assertTrue(IM.serviceAs(LI, FriendService.class).isMyFriend(ZHANG));
        TextView add = view(search, R.id.tvAdd);
        // After adding, the same button reads 已是好友 and is disabled.
        assertEquals("已是好友", add.getText().toString());
        assertFalse(add.isEnabled());

        // The user card itself opens the profile, which now offers 删除好友 because they are friends.
        click(search, R.id.llUser);
        assertTrue(shown(screen(search, MsgUserInfoFragment.class)).contains("删除好友"));
        // tvCancel clears the search, leaving only the title among the shown texts.
        click(search, R.id.tvCancel);
        assertEquals(Arrays.asList("添加好友"), shown(search));
    }

    @Test
    public void searchShowsYourselfFriendsAndUnknownAccounts() {
        // WANG is made a friend first, so the second lookup lands on the already-friends case.
        befriend(ZHANG, WANG);
        NavigationActivity search = open(MsgSearchUserFragment.class, null);
        // Both views are fetched once and reused; each lookup rewrites them in place, which is why
        // the waits compare the name text.
        TextView name = view(search, R.id.tvUserName), add = view(search, R.id.tvAdd);
        type(search, R.id.etAccount, "gold10001");
        // Searching the logged-in account's own login name shows 自己 on a disabled button.
        waitFor(() -> "张三".contentEquals(name.getText()));
        assertEquals("自己", add.getText().toString());
        assertFalse(add.isEnabled());
        type(search, R.id.etAccount, "gold10003");
        waitFor(() -> "王五".contentEquals(name.getText()));
        assertEquals("已是好友", add.getText().toString());
        assertFalse(add.isEnabled());
        type(search, R.id.etAccount, "nobody");
        // An unknown account hides the user card (GONE) instead of filling it.
        waitFor(() -> view(search, R.id.llUser).getVisibility() == View.GONE);
    }

    @Test
    public void profileAddsAndDeletesAFriend() {
        NavigationActivity info = profile(LI);
        // A non-friend's profile has no 设置备注, 发消息 or 删除好友; those appear only once the add
        // succeeds.
        assertEquals(Arrays.asList("详细资料", "李四", "13800000002", "加入黑名单", "投诉", "加为好友"), shown(info));
        click(info, R.id.tvAddFriend);
        assertEquals("添加成功", toast());
        assertTrue(IM.serviceAs(ZHANG, FriendService.class).isMyFriend(LI));
        assertEquals(Arrays.asList("详细资料", "李四", "13800000002", "设置备注", "加入黑名单", "投诉", "发消息", "删除好友"),
                shown(info));

        click(info, R.id.tvDeleteFriend);
        assertEquals("删除成功", toast());
        // The delete is checked from LI's side, where ZHANG is no longer a friend.
        assertFalse(IM.serviceAs(LI, FriendService.class).isMyFriend(ZHANG));
        assertTrue(shown(info).contains("加为好友"));
    }

    @Test
    public void yourselfCannotBeAddedOrBlacklisted() {
        // The profile of the logged-in account itself.
        NavigationActivity info = profile(ZHANG);
        click(info, R.id.tvAddFriend);
        assertEquals("这是你自己", toast());
        // Both clicks give the same toast text, so the shadow is reset to prove the second toast
        // came from the blacklist switch and not from the add button.
        org.robolectric.shadows.ShadowToast.reset();
        click(info, R.id.llSwitch);
        assertEquals("这是你自己", toast());
        // Neither click reached the store: the blacklist and the friend list both stay empty.
        assertTrue(IM.serviceAs(ZHANG, FriendService.class).getBlackList().isEmpty());
        assertTrue(IM.serviceAs(ZHANG, FriendService.class).getFriends().isEmpty());
    }

    @Test
    public void aliasIsSetAndBlankRefused() {
        befriend(ZHANG, LI);
        NavigationActivity info = profile(LI);
        click(info, R.id.llAlias);
        NavigationActivity alias = screen(info, MsgUpdateUserAliasFragment.class);
        // Whitespace alone counts as blank, so the save is refused and the alias screen stays
        // open.
        type(alias, R.id.etName, "  ");
        click(alias, R.id.tvSave);
        assertEquals("请输入备注", toast());
        assertFalse(alias.isFinishing());

        type(alias, R.id.etName, "老李");
        click(alias, R.id.tvSave);
        assertEquals("修改成功", toast());
        // A saved alias finishes its screen; the profile below shows the new alias only after
        // resume, both as its title and under 设置备注.
        assertTrue(alias.isFinishing());
        assertEquals("老李", IM.serviceAs(ZHANG, FriendService.class).getFriendByAccount(LI).getAlias());
        resume(info);
        assertEquals(Arrays.asList("详细资料", "老李", "13800000002", "设置备注", "老李", "加入黑名单", "投诉", "发消息", "删除好友"),
                shown(info));
    }

    @Test
    public void blacklistSwitchOnRefusesMessagesAndOffAllowsThem() {
        befriend(ZHANG, LI);
        NavigationActivity info = profile(LI);
        // Turning the switch on makes llSwitchOpen visible and llSwitchClose gone, and LI becomes
        // the only entry in ZHANG's blacklist.
        click(info, R.id.llSwitch);
        assertEquals(View.VISIBLE, view(info, R.id.llSwitchOpen).getVisibility());
        assertEquals(View.GONE, view(info, R.id.llSwitchClose).getVisibility());
        assertEquals(Arrays.asList(LI), IM.serviceAs(ZHANG, FriendService.class).getBlackList());
        // LI's text to ZHANG now fails: answer yields the failure code 7101 instead of the 200 it
        // gives on success.
        assertEquals(7101, answer(IM.serviceAs(LI, MsgService.class).sendMessage(
                MessageBuilder.createTextMessage(ZHANG, SessionTypeEnum.P2P, "在吗"), false)));

        // A second click swaps the two switch views back and empties the blacklist.
        click(info, R.id.llSwitch);
        assertEquals(View.GONE, view(info, R.id.llSwitchOpen).getVisibility());
        assertEquals(View.VISIBLE, view(info, R.id.llSwitchClose).getVisibility());
        assertTrue(IM.serviceAs(ZHANG, FriendService.class).getBlackList().isEmpty());
    }

    @Test
    public void complaintIsSentAndBlankRefused() {
        NavigationActivity info = profile(LI);
        click(info, R.id.tvComplaint);
        NavigationActivity complaint = screen(info, MsgComplaintFragment.class);
        // The count is taken before submitting, so the new complaint is found at index before
        // whatever earlier entries exist.
        int before = server.complaints(ZHANG).size();
        // Empty content is refused with a toast.
        click(complaint, R.id.tvConfirm);
        assertEquals("请输入举报内容", toast());
        type(complaint, R.id.etContent, "发广告");
        click(complaint, R.id.tvConfirm);
        // The complaint goes over HTTP, so waitFor polls for the success toast.
        waitFor(() -> "提交成功".equals(toast()));
        assertTrue(complaint.isFinishing());
        List<Map<String, String>> sent = server.complaints(ZHANG);
        assertEquals(before + 1, sent.size());
        // The recorded request carries the content, toCustomerId equal to LI's id 10002, and
        // reportType 1; a team complaint in TeamsTest carries 2.
        assertEquals("{content=发广告, toCustomerId=10002, reportType=1}", sent.get(before).toString());
    }

    @Test
    public void sendMessageClosesTheOpenChatAndOpensThisOne() {
        befriend(ZHANG, LI);
        befriend(ZHANG, WANG);
        // An open chat with WANG sits below the profile when the send button is clicked.
        NavigationActivity chat = open(MsgChatFragment.class, new FragmentParams<>(new MsgChatParams(WANG, SessionTypeEnum.P2P)));
        NavigationActivity info = profile(LI);
        // Sending from the profile finishes both the older chat and the profile, then opens a new
        // chat whose KEY_OBJECT argument holds LI's P2P params.
        click(info, R.id.tvSendMsg);
        assertTrue(chat.isFinishing());
        assertTrue(info.isFinishing());
        NavigationActivity opened = screen(info, MsgChatFragment.class);
        assertEquals(new MsgChatParams(LI, SessionTypeEnum.P2P), fragment(opened).getArguments().getSerializable("KEY_OBJECT"));
    }
}
