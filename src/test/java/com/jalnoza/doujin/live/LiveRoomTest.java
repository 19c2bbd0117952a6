/*
 * Drives the live room that LiveInfoFragment shows, from player to chat. enter() opens a room by
 * id, waits, and stores the room view and the player child fragment's view. It then hands the
 * player's TextureView a surface as a window would, because playback waits for that surface.
 * Player state is read from NELivePlayer by stream URL, and chat is read from the listChat rows.
 * NimServerStore lets the tests act as accounts 10002 and 10003 and read the chat room's history
 * as they see it. The @After takes 10003 out of the chat room and logs IM out, so no member or
 * login carries into the next test.
 */
package com.jalnoza.doujin.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.jalnoza.doujin.R;
import com.jalnoza.doujin.SeedUserTestCase;
import com.jalnoza.doujin.modules.live.LiveInfoFragment;
import com.lib.base.nav.FragmentParams;
import com.lib.base.nav.NavigationActivity;
import com.lib.base.util.ShareUtil;
import com.netease.neliveplayer.sdk.NELivePlayer;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.server.NimServerStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The live room as the Live tab opens it (Navigation with FragmentParams(roomId)), logged in as
 * gold10001 (张三); 李四 (10002) and 王五 (10003) are played through the IM store.
 */
public class LiveRoomTest extends SeedUserTestCase {

    /**
     * The IM chat room behind room "1": messages sent in that room are read back from this room's
     * history.
     */
    private static final String CHAT_ROOM = "30001";

    /**
     * Set by enter(), or directly by a test that needs to delay the surface; the helpers below
     * read them.
     */
    private NavigationActivity host;
    private View room, player;

    private void enter(String roomId) {
        host = open(LiveInfoFragment.class, new FragmentParams<>(roomId));
        idle(300);
        Fragment info = fragment(host);
        room = info.requireView();
        // The player is the child fragment in R.id.llFragment; its view holds the stream controls
        // and the TextureView.
        player = info.getChildFragmentManager().findFragmentById(R.id.llFragment).requireView();
        // The host's part: the window gives the player's texture view its surface.
        TextureView view = player.findViewById(R.id.playerView);
        // Texture name 0 and the view's current size; a test that skips this step never starts
        // playback, which is why one test opens the room without enter().
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
    }

    @After
    public void leaveRoom() {
        // Only the chat test enters 10003, and this undoes that entry so later tests see the
        // room's member count without it.
        NimServerStore.get().serviceAs("10003", ChatRoomService.class).exitChatRoom(CHAT_ROOM);
        NIMClient.getService(AuthService.class).logout();
    }

    private List<String> chat() {
        return texts(room.findViewById(R.id.listChat));
    }

    /** The room's messages as another account reads them, newest first. */
    private List<ChatRoomMessage> history(String account) {
        // Pulls up to 100 messages older than now, and QUERY_OLD gives them newest first, so
        // get(0) is the latest message.
        List<ChatRoomMessage> out = new ArrayList<>();
        NimServerStore.get().serviceAs(account, ChatRoomService.class)
                .pullMessageHistoryEx(CHAT_ROOM, System.currentTimeMillis(), 100, QueryDirectionEnum.QUERY_OLD)
                .setCallback(new RequestCallbackWrapper<List<ChatRoomMessage>>() {
                    @Override
                    public void onResult(int code, List<ChatRoomMessage> result, Throwable exception) {
                        // Assumes the store delivers a non-null list.
                        out.addAll(result);
                    }
                });
        // The callback is posted to the main looper; running it here makes the list filled on
        // return, and empty if nothing was delivered.
        ShadowLooper.idleMainLooper();
        return out;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void opensRoomAndPlays() {
        // Room "1" shows its name and an online count of 1 read from the server.
        enter("1");
        String url = server.url() + "live/r1001.flv";
        assertEquals("早盘解读", text(player, R.id.tvLiveName));
        assertEquals("1", text(player, R.id.tvLiveNum));
        // Runs pending tasks without moving the clock, so the stream is still loading and not yet
        // playing.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, player.findViewById(R.id.vLoading).getVisibility());
        assertFalse(NELivePlayer.isPlaying(url));
        // Within 600 ms of clock time the player has prepared, so loading hides and the URL is
        // playing.
        idle(600);
        assertEquals(View.GONE, player.findViewById(R.id.vLoading).getVisibility());
        assertTrue(NELivePlayer.isPlaying(url));

        // ivPlay toggles: one click pauses, the next resumes, each needing 600 ms to take effect.
        player.findViewById(R.id.ivPlay).performClick();
        idle(600);
        assertFalse(NELivePlayer.isPlaying(url));
        player.findViewById(R.id.ivPlay).performClick();
        idle(600);
        assertTrue(NELivePlayer.isPlaying(url));

        // With no touches for 5.5 s the controls hide themselves, and a tap on the player shows
        // them again.
        idle(5500);
        assertEquals(View.GONE, player.findViewById(R.id.llControl).getVisibility());
        player.performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.llControl).getVisibility());
    }

    @Test
    public void fullScreenAndBack() {
        enter("1");
        View frame = room.findViewById(R.id.llLivePlayer);
        // Portrait frame height is width × 9 / 16 with integer division, so a 1080-pixel-wide
        // screen gives 607.
        int half = ScreenUtils.getAppScreenWidth() * 9 / 16;
        assertEquals(half, frame.getLayoutParams().height);
        // Full screen asks for landscape, lets the frame fill its parent, hides the room's back
        // button and makes the top control bar 45 dp tall.
        player.findViewById(R.id.ivSize).performClick();
        idle(500);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame.getLayoutParams().height);
        assertEquals(View.GONE, room.findViewById(R.id.ivBack).getVisibility());
        assertEquals(ConvertUtils.dp2px(45), player.findViewById(R.id.llControlTop).getLayoutParams().height);
        // The second click undoes all four changes: portrait, the 16:9 height, a visible back
        // button, and a 35 dp bar.
        player.findViewById(R.id.ivSize).performClick();
        idle(500);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());
        assertEquals(half, frame.getLayoutParams().height);
        assertEquals(View.VISIBLE, room.findViewById(R.id.ivBack).getVisibility());
        assertEquals(ConvertUtils.dp2px(35), player.findViewById(R.id.llControlTop).getLayoutParams().height);
    }

    @Test
    public void shareOffersAndCopiesTheLink() {
        enter("1");
        // The room's share link, as the test server gives it for room "1".
        String link = server.url() + "web/share1";
        player.findViewById(R.id.ivShare).performClick();
        // Share both starts a chooser wrapping an ACTION_SEND with the link as text and copies the
        // same link to the clipboard.
        Intent chooser = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // ShareUtil takes any context: from the application the chooser opens in a new task.
        ShareUtil.share(app, "", link);
        Intent fromApp = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, fromApp.getAction());
        // A chooser started from a non-activity context must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((fromApp.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** The view leaves the window and comes back: the new texture gets one player, which pauses. */
    @Test
    public void aNewTextureKeepsOnePlayer() {
        enter("1");
        String url = server.url() + "live/r1001.flv";
        idle(600);
        TextureView view = player.findViewById(R.id.playerView);
        // The old surface is destroyed and a new one arrives, as when the view leaves the window
        // and returns.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        idle(600);
        assertTrue(NELivePlayer.isPlaying(url));
        // A single pause must leave the URL not playing; this fails if a second player were still
        // playing the same URL.
        player.findViewById(R.id.ivPlay).performClick();
        idle(600);
        assertFalse(NELivePlayer.isPlaying(url));
    }

    /** The room goes to the background before the player's surface came, then plays on return. */
    @Test
    public void pausedBeforeTheSurfaceThenPlays() {
        // Opened without enter(), so no surface exists yet when resume(host) takes the screen
        // through leaving and returning.
        host = open(LiveInfoFragment.class, new FragmentParams<>("1"));
        idle(300);
        resume(host);
        player = fragment(host).getChildFragmentManager().findFragmentById(R.id.llFragment).requireView();
        TextureView view = player.findViewById(R.id.playerView);
        // The surface arrives only after the return, and playback still starts within 600 ms.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        idle(600);
        assertTrue(NELivePlayer.isPlaying(server.url() + "live/r1001.flv"));
    }

    @Test
    public void playerErrorRetriesEveryThreeSeconds() {
        enter("1");
        String url = server.url() + "live/r1001.flv";
        idle(600);
        try {
            // From here the URL fails, so within 100 ms playback has stopped and the loading view
            // is back.
            NELivePlayer.setUrlBad(url, true);
            idle(100);
            assertFalse(NELivePlayer.isPlaying(url));
            assertEquals(View.VISIBLE, player.findViewById(R.id.vLoading).getVisibility());
            NELivePlayer.setUrlBad(url, false);
            // The retry comes about 3 s after the failure: the checks at about 2.1 s and 3.7 s
            // after the URL went bad fall on either side of it.
            idle(2000);
            assertFalse(NELivePlayer.isPlaying(url));
            idle(1600);
            assertTrue(NELivePlayer.isPlaying(url));
            assertEquals(View.GONE, player.findViewById(R.id.vLoading).getVisibility());
        } finally {
            // setUrlBad is static player state, reset even when an assertion fails so later tests
            // can play this URL.
            NELivePlayer.setUrlBad(url, false);
        }
    }

    @Test
    public void chatRoomHistorySendReceiveAndLeave() {
        NimServerStore store = NimServerStore.get();
        // Sent as 10002 before the room opens, so it must appear through the history the room
        // loads on entry.
        store.sendChatRoomAs("10002", ChatRoomMessageBuilder.createChatRoomTextMessage(CHAT_ROOM, "开盘了"));
        enter("1");
        List<String> rows = chat();
        assertTrue(rows.toString(), rows.contains("李四:  开盘了"));
        // Entering adds the welcome system message as the newest row.
        assertEquals("image 系统消息:  欢迎你进入直播间", rows.get(rows.size() - 1));

        EditText input = room.findViewById(R.id.etMsg);
        View send = room.findViewById(R.id.tvSend);
        // Whitespace-only input counts as empty and keeps the send button hidden.
        input.setText("  ");
        assertEquals(View.GONE, send.getVisibility());
        input.setText("老师好");
        assertEquals(View.VISIBLE, send.getVisibility());
        // Sending appends the own message under the sender's name, clears the input, hides the
        // button, and 10002 sees it as the newest message.
        send.performClick();
        idle(300);
        rows = chat();
        assertEquals("张三:  老师好", rows.get(rows.size() - 1));
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, send.getVisibility());
        assertEquals("老师好", history("10002").get(0).getContent());

        store.sendChatRoomAs("10002", ChatRoomMessageBuilder.createChatRoomTextMessage(CHAT_ROOM, "欢迎新同学"));
        // The count before 10003 enters: a new member must raise it by one and add a welcome row
        // naming them.
        int online = Integer.parseInt(text(player, R.id.tvLiveNum));
        store.serviceAs("10003", ChatRoomService.class).enterChatRoomEx(new EnterChatRoomData(CHAT_ROOM), 1);
        idle(300);
        rows = chat();
        assertEquals("李四:  欢迎新同学", rows.get(rows.size() - 2));
        assertEquals("image 系统消息:  欢迎王五进入直播间", rows.get(rows.size() - 1));
        assertEquals(String.valueOf(online + 1), text(player, R.id.tvLiveNum));

        // Leaving the screen also leaves the chat room, which other members see as the newest
        // message: an exit notice naming the logged-in user.
        host.onBackPressed();
        idle(100);
        assertTrue(host.isFinishing());
        assertEquals("ChatRoomMemberExit [张三]", history("10003").get(0).getAttachStr());
    }

    @Test
    public void entersChatRoomOnItsOwnWhileImIsLoggedOut() {
        // With IM logged out, the room still enters the chat room by itself and sends as account
        // 10001.
        NIMClient.getService(AuthService.class).logout();
        idle(100);
        assertEquals(StatusCode.UNLOGIN, NIMClient.getStatus());
        enter("1");
        List<String> rows = chat();
        assertEquals("image 系统消息:  欢迎你进入直播间", rows.get(rows.size() - 1));
        ((EditText) room.findViewById(R.id.etMsg)).setText("独立模式");
        room.findViewById(R.id.tvSend).performClick();
        idle(100);
        ChatRoomMessage sent = history("10002").get(0);
        assertEquals("独立模式", sent.getContent());
        assertEquals("10001", sent.getFromAccount());
    }

    @Test
    public void emojiPanelOpensAppendsAndCloses() {
        enter("1");
        View panel = room.findViewById(R.id.llBottomParent);
        room.findViewById(R.id.ivEmoji).performClick();
        idle(300);
        assertEquals(View.VISIBLE, room.findViewById(R.id.llEmoji).getVisibility());
        assertTrue(panel.getHeight() > 0);
        RecyclerView grid = room.findViewById(R.id.listEmoji);
        // Seven columns, so cell 8 is the second cell of the second row.
        assertEquals(7, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Each clicked cell appends its emoji to the input, and the non-blank text shows the send
        // button.
        grid.getChildAt(0).performClick();
        grid.getChildAt(8).performClick();
        assertEquals(new String(Character.toChars(0x1F600)) + new String(Character.toChars(0x1F608)),
                ((EditText) room.findViewById(R.id.etMsg)).getText().toString());
        assertEquals(View.VISIBLE, room.findViewById(R.id.tvSend).getVisibility());

        long now = SystemClock.uptimeMillis();
        // A touch down on the chat list closes the panel, so its height drops to 0.
        room.findViewById(R.id.listChat).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(300);
        assertEquals(0, panel.getHeight());
    }

    @Test
    public void unknownRoomFailsAndSendsNothing() {
        // An unknown room shows a toast; sending then does nothing, keeps the text in the input
        // and adds nothing to the chat or to the room's history.
        enter("99");
        assertEquals("直播间不存在", toast());
        EditText input = room.findViewById(R.id.etMsg);
        input.setText("有人吗");
        room.findViewById(R.id.tvSend).performClick();
        idle(100);
        assertTrue(chat().isEmpty());
        assertEquals("有人吗", input.getText().toString());
        assertTrue(history("10002").stream().noneMatch(m -> "有人吗".equals(m.getContent())));
    }
}
