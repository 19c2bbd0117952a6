/*
 * Tests the home screen that a logged-in start reaches, by way of HomeTestCase. The first test
 * drives the tabs and the pager in both directions and then the back press timing. The second
 * builds users on the app server, makes one a friend and one blacklisted, and checks the badge,
 * the friend list and the conversation list. The third follows the storage permission from the
 * request through the settings tip to its absence once granted. Each test reaches its pages
 * through the pager's adapter, so it reads the fragment objects themselves.
 */
package com.jalnoza.doujin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.jalnoza.doujin.R;
import com.jalnoza.doujin.adapter.CommonFragmentPagerAdapter;
import com.jalnoza.doujin.entity.User;
import com.jalnoza.doujin.modules.tab.TabActivity;
import com.jalnoza.doujin.modules.tab.TabFriendFragment;
import com.jalnoza.doujin.modules.tab.TabLiveFragment;
import com.jalnoza.doujin.modules.tab.TabMeFragment;
import com.jalnoza.doujin.modules.tab.TabMsgFragment;
import com.jalnoza.doujin.widget.NoSwipeViewPager;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.constant.VerifyType;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.server.NimServerStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** TabActivity: its four pages, the unread badge, back twice to exit, the storage permission. */
public class HomeTest extends HomeTestCase {

    /**
     * Indexed like the pager pages: the news tab shows page 1, the friend page, as the page class
     * list checked below confirms.
     */
    private static final int[] TABS = {R.id.tabLive, R.id.tabNews, R.id.tabMsg, R.id.tabMe};

    @Test
    public void theTabsFollowThePagerAndBackTwiceExits() throws Exception {
        TabActivity tab = home(seedUser("gold10001"));
        NoSwipeViewPager pager = tab.findViewById(R.id.viewPager);
        CommonFragmentPagerAdapter adapter = (CommonFragmentPagerAdapter) pager.getAdapter();
        List<Class<?>> pages = new ArrayList<>();
        for (Fragment f : adapter.getFragmentList()) pages.add(f.getClass());
        assertEquals(Arrays.asList(TabLiveFragment.class, TabFriendFragment.class, TabMsgFragment.class, TabMeFragment.class), pages);
        // The order 3, 1, 2, 0 moves to each page from a different one, so every selection change
        // is checked at least once.
        for (int i : new int[]{3, 1, 2, 0}) {
            tab.findViewById(TABS[i]).performClick();
            idle(100);
            assertEquals(i, pager.getCurrentItem());
            assertTrue(adapter.getItem(i).isResumed());
            // Exactly one tab, the one for page i, is selected after each click.
            for (int j = 0; j < 4; j++) assertEquals(i == j, tab.findViewById(TABS[j]).isSelected());
        }
        // Changing the index through the companion updates the selection without a click.
        TabActivity.Companion.setTabIndex(2);
        assertTrue(tab.findViewById(R.id.tabMsg).isSelected());
        assertFalse(tab.findViewById(R.id.tabLive).isSelected());

        tab.onBackPressed();
        // 2100 ms is past the two-second window, so the next back press starts over and only
        // warns.
        idle(2100);
        tab.onBackPressed();
        assertFalse("a second back after 2 s only warns again", tab.isFinishing());
        // This third press falls inside the window opened by the second, so the activity finishes.
        tab.onBackPressed();
        assertTrue(tab.isFinishing());
        assertFalse(TabActivity.Companion.isAlive());
    }

    @Test
    public void friendsConversationsAndTheUnreadBadge() throws Exception {
        // Fresh users registered on the server, so no earlier test's friends or messages show up.
        User me = register(), friend = register(), blocked = register();
        FriendService friends = NimServerStore.get().serviceAs(me.getId(), FriendService.class);
        friends.addFriend(new AddFriendData(friend.getId(), VerifyType.DIRECT_ADD, ""));
        friends.addFriend(new AddFriendData(blocked.getId(), VerifyType.DIRECT_ADD, ""));
        // Added as a friend first, so its absence from the list below comes from the blacklist
        // alone.
        friends.addToBlackList(blocked.getId());
        TabActivity tab = home(me);
        TextView badge = tab.findViewById(R.id.tvNum);
        assertEquals(View.GONE, badge.getVisibility());

        NimServerStore.get().sendAs(friend.getId(), MessageBuilder.createTextMessage(me.getId(), SessionTypeEnum.P2P, "你好"));
        NimServerStore.get().sendAs(friend.getId(), MessageBuilder.createTextMessage(me.getId(), SessionTypeEnum.P2P, "在吗"));
        idle(300);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Two messages from the friend give an unread count of 2 while the live tab is shown.
        assertEquals("2", badge.getText().toString());

        tab.findViewById(R.id.tabNews).performClick();
        idle(300);
        List<String> shown = texts(fragment(tab, 1).requireView());
        // The friend page lists the group chat entry and the friend but leaves the blacklisted
        // user out.
        assertTrue(shown.toString(), shown.contains("我的群聊") && shown.contains(friend.getName()));
        assertFalse(shown.toString(), shown.contains(blocked.getName()));

        tab.findViewById(R.id.tabMsg).performClick();
        idle(300);
        shown = texts(fragment(tab, 2).requireView());
        assertTrue(shown.toString(), shown.contains(friend.getName()) && shown.contains("在吗") && shown.contains("2"));
        // The empty-list text is gone once a conversation exists.
        assertFalse(shown.toString(), shown.contains("暂无消息"));
    }

    @Test
    public void storagePermissionIsAskedFirstThenTheSettingsAreOffered() throws Exception {
        TabActivity tab = home(seedUser("gold10002"));
        // The first start only asks for the permission through the utility library's helper
        // activity; no tip is shown yet.
        Intent ask = Shadows.shadowOf(tab).getNextStartedActivity();
        assertEquals("com.blankj.utilcode.util.UtilsTransActivity", ask.getComponent().getClassName());
        assertNull(tab.getSupportFragmentManager().findFragmentByTag("MessageDialog"));

        // Coming back with the permission still denied shows the tip that sends the user to the
        // system settings.
        comeBack(tab);
        DialogFragment tip = (DialogFragment) tab.getSupportFragmentManager().findFragmentByTag("MessageDialog");
        assertEquals("需要读写手机存储权限，请去系统设置页面开启",
                ((TextView) tip.requireView().findViewById(R.id.tvMessageContent)).getText().toString());
        tip.requireView().findViewById(R.id.tvMessageConfirm).performClick();
        Intent settings = Shadows.shadowOf(tab).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings screen opens on this app's details page, addressed by a package URI.
        assertEquals(Uri.fromParts("package", tab.getPackageName(), null), settings.getData());

        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        comeBack(tab);
        // With both storage permissions granted, coming back shows no tip.
        assertNull(tab.getSupportFragmentManager().findFragmentByTag("MessageDialog"));
    }

    /**
     * Returns the fragment the adapter holds for the page index, shown or not.
     */
    private static Fragment fragment(TabActivity tab, int page) {
        NoSwipeViewPager pager = tab.findViewById(R.id.viewPager);
        return ((CommonFragmentPagerAdapter) pager.getAdapter()).getItem(page);
    }
}
