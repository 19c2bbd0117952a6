/*
 * Tests the message tab of the tab screen against an in-process chat store, so messages sent
 * before or during a test come back through the chat SDK. Each test starts with a notification
 * sound prepared, then logs in through loginToTabs and reaches the tab with msgTab. The tests
 * check what the conversation list, the unread badge, the empty view and the status popups show
 * after messages arrive, a refresh, a delete or a status pick. The sounds list fills as players
 * are created, so tests can count and check the players an arrival makes.
 */
package com.jalnoza.doujin.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnoza.doujin.R;
import com.jalnoza.doujin.app.ConfigIM;
import com.jalnoza.doujin.modules.tab.TabActivity;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

/** The message tab: recent conversations, new messages, refresh, delete and the popups. */
public class MsgTabTest extends ChatTestCase {
    /**
     * Filled by the create listener set in notificationSound, in creation order, so its size
     * counts the players made during a test.
     */
    final List<MediaPlayer> sounds = new ArrayList<>();

    /** The device has a notification sound, its volume up; the players made for it are kept. */
    @Before
    public void notificationSound() {
        AudioManager audio = app().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // Registers a 500 ms clip with no preparation delay for the default notification URI, so a
        // player given that URI can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // Keeps every player created after this point, including ones made inside the app, so
        // their count and state can be asserted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
    }

    @Test
    public void listsConversationsWithoutBlacklistedUsers() throws Exception {
        // Two messages from LI and one from WANG, all sent before login, so the list is built from
        // stored conversations rather than from arrival events.
        sendText(LI, ME, "在吗");
        sendText(LI, ME, "明天见");
        sendText(WANG, ME, "广告");
        STORE.serviceAs(ME, FriendService.class).addToBlackList(WANG);
        TabActivity tab = loginToTabs("gold10001");
        View msg = msgTab(tab);
        List<String> rows = texts(msg.findViewById(R.id.listMsg));
        // One row, not two, shows the blacklisted sender's conversation is filtered out rather
        // than only hidden by its text.
        assertEquals(1, ((RecyclerView) msg.findViewById(R.id.listMsg)).getAdapter().getItemCount());
        // The row holds LI's name, the latest of the two texts and the unread count of 2.
        assertTrue(rows.toString(), rows.contains("李四") && rows.contains("明天见") && rows.contains("2"));
        assertFalse(rows.toString(), rows.contains("王五"));
    }

    @Test
    public void newMessageReloadsListAndBadgeAndRefreshShowsOtherChanges() throws Exception {
        TabActivity tab = loginToTabs("gold10001");
        View msg = msgTab(tab);
        // With no conversations yet, the empty view shows.
        assertEquals(View.VISIBLE, msg.findViewById(R.id.tvNoData).getVisibility());
        sendText(LI, ME, "新消息");
        idle(300);
        assertTrue(texts(msg.findViewById(R.id.listMsg)).contains("新消息"));
        assertEquals("1", ((TextView) tab.findViewById(R.id.tvNum)).getText().toString());
        assertEquals(View.GONE, msg.findViewById(R.id.tvNoData).getVisibility());
        // One arrival while the message tab is shown creates exactly one player, and it is
        // playing.
        assertEquals(1, sounds.size());
        assertTrue(sounds.get(0).isPlaying());
        // With the live tab shown, a second arrival still raises the badge to 2 but creates no new
        // player.
        click(tab, R.id.tabLive);
        sendText(LI, ME, "安静地");
        idle(300);
        assertEquals("2", ((TextView) tab.findViewById(R.id.tvNum)).getText().toString());
        assertEquals(1, sounds.size());
        msg = msgTab(tab);
        // sent by this account elsewhere: no incoming message, a pull shows it
        sendText(ME, WANG, "另一台设备");
        idle(300);
        // A message sent from this side raises no incoming event, so the list does not change
        // until it reloads.
        assertFalse(texts(msg.findViewById(R.id.listMsg)).contains("另一台设备"));
        ((SmartRefreshLayout) msg.findViewById(R.id.refreshLayout)).autoRefresh();
        // Waits for the refresh animation and the reload to finish before reading the rows.
        idle(1500);
        assertTrue(texts(msg.findViewById(R.id.listMsg)).contains("另一台设备"));
    }

    @Test
    public void deleteAsksThenRemovesConversationAndHistory() throws Exception {
        sendText(LI, ME, "要删除的");
        TabActivity tab = loginToTabs("gold10001");
        View msg = msgTab(tab);
        RecyclerView list = msg.findViewById(R.id.listMsg);
        // The delete control of the first row only asks; nothing is removed until the dialog is
        // confirmed.
        list.getChildAt(0).findViewById(R.id.tvDelete).performClick();
        idle(300);
        assertTrue(dialogTexts().toString(), dialogTexts().contains("确定要删除该聊天吗?"));
        confirmDialog();
        idle(300);
        assertEquals(0, list.getAdapter().getItemCount());
        // The deleted conversation held the only unread message, so the badge hides instead of
        // showing zero.
        assertEquals(View.GONE, tab.findViewById(R.id.tvNum).getVisibility());
        // The store has no last message for LI either, so the history is deleted as well, not just
        // the row.
        assertEquals(null, STORE.serviceAs(ME, MsgService.class).queryLastMessage(LI, SessionTypeEnum.P2P));
    }

    /**
     * Opens the status popup, picks the option with the given id inside it, checks that the popup
     * closed and returns the status label then shown.
     */
    static String pickStatus(View msg, int id) {
        msg.findViewById(R.id.llOnlineStatus).performClick();
        idle(100);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
        idle(200);
        assertFalse(popup.isShowing());
        return ((TextView) msg.findViewById(R.id.tvOnlineStatus)).getText().toString();
    }

    @Test
    public void onlineStatusPopupAndMorePopup() throws Exception {
        View msg = msgTab(loginToTabs("gold10001"));
        assertEquals("在线", ((TextView) msg.findViewById(R.id.tvOnlineStatus)).getText().toString());
        assertEquals("离线", pickStatus(msg, R.id.llStatusOffLine));
        assertEquals("隐身", pickStatus(msg, R.id.llStatusHide));
        // Logging out first means the LOGINED status checked below can only come from picking the
        // online option.
        ConfigIM.INSTANCE.logout();
        idle(100);
        assertEquals("在线", pickStatus(msg, R.id.llStatusOnLine));
        assertEquals(StatusCode.LOGINED, NIMClient.getStatus());
        // Taken before the more button is clicked, so the comparison shows that a second,
        // different popup opened.
        PopupWindow status = shadowOf(app()).getLatestPopupWindow();
        msg.findViewById(R.id.tvAdd).performClick();
        idle(100);
        PopupWindow more = shadowOf(app()).getLatestPopupWindow();
        assertTrue(more != status && more.isShowing());
    }
}
