/*
 * Drives calls out of an open chat and cold starts from a notification, on top of the chat helpers
 * of ChatTestCase. Each test logs in as the seed account, opens a chat with openChat, clicks
 * through the more panel, and then uses started to check which activity the chat launched and what
 * that screen shows. The permission test first denies the storage and camera permissions and
 * answers the runtime request through deny. Notification starts go through startFromNotification,
 * which gives SplashActivity a list of messages under the notify-content extra.
 */
package com.jalnoza.doujin.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.UtilsTransActivity;
import com.jalnoza.doujin.R;
import com.jalnoza.doujin.modules.login.SplashActivity;
import com.jalnoza.doujin.modules.msg.MsgChatFragment;
import com.jalnoza.doujin.modules.tab.TabActivity;
import com.lib.base.nav.NavigationActivity;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.yunxin.nertc.ui.NERTCVideoCallActivity;
import com.netease.yunxin.nertc.ui.team.TeamG2Activity;

import org.junit.Test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Calls from a chat, team chat, and starts from a notification. */
public class CallAndStartTest extends ChatTestCase {

    @Test
    public void callsOpenTheCallKitAndHangUp() throws Exception {
        NavigationActivity chat = openChat(loginToTabs("gold10001"), LI, SessionTypeEnum.P2P);
        click(chat, R.id.ivMore);
        click(chat, R.id.ivMoreFaceAudio);
        NERTCVideoCallActivity call = started(chat, NERTCVideoCallActivity.class);
        List<String> shown = screen(call);
        // The first text on the call screen must join the call type, the peer's name and the
        // peer's account 10002, each on its own line.
        assertTrue(shown.toString(), shown.get(0).equals("语音通话\n李四\n10002"));
        clickText(call, "挂断");
        // Hanging up must finish the call activity. The video button is then clicked without
        // clicking ivMore again, so the panel is expected to still be open.
        assertTrue(call.isFinishing());
        click(chat, R.id.ivMoreFaceVideo);
        assertTrue(screen(started(chat, NERTCVideoCallActivity.class)).get(0).startsWith("视频通话"));
    }

    @Test
    public void teamChatReceivesAndCallsTheMembers() throws Exception {
        TabActivity tab = loginToTabs("gold10001");
        Map<TeamFieldEnum, Serializable> fields = new HashMap<>();
        fields.put(TeamFieldEnum.Name, "学习群");
        // A one-element array lets the anonymous callback hand back the new team id. team[0] stays
        // null until the callback has run, so it is read only after idle(200).
        String[] team = new String[1];
        // The team is created on the store as ME, with LI and WANG as members, without going
        // through the UI.
        STORE.serviceAs(ME, TeamService.class).createTeam(fields, TeamTypeEnum.Advanced, "", Arrays.asList(LI, WANG))
                .setCallback(new RequestCallbackWrapper<CreateTeamResult>() {
                    @Override
                    public void onResult(int code, CreateTeamResult result, Throwable exception) {
                        team[0] = result.getTeam().getId();
                    }
                });
        idle(200);
        NavigationActivity chat = openChat(tab, team[0], SessionTypeEnum.Team);
        assertEquals("学习群", ((TextView) chat.findViewById(R.id.tvTitle)).getText().toString());
        // LI sends into the team, so the open chat must show both the sender's name and the text.
        STORE.sendAs(LI, MessageBuilder.createTextMessage(team[0], SessionTypeEnum.Team, "大家好"));
        idle(300);
        List<String> shown = texts(chat.findViewById(R.id.listMsg));
        assertTrue(shown.toString(), shown.contains("李四") && shown.contains("大家好"));
        click(chat, R.id.ivMore);
        click(chat, R.id.ivMoreFaceVideo);
        idle(200);
        String text = screen(started(chat, TeamG2Activity.class)).get(0);
        // The team call screen must list the team id and all three accounts.
        assertTrue(text, text.contains(team[0]) && text.contains(ME) && text.contains(LI) && text.contains(WANG));
    }

    @Test
    public void deniedPermissionShowsTheSettingsDialog() throws Exception {
        // clearChats in the base class granted these permissions, so they are denied again here
        // before the chat opens, making both call buttons hit the permission check.
        shadowOf(app()).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        NavigationActivity chat = openChat(loginToTabs("gold10001"), LI, SessionTypeEnum.P2P);
        click(chat, R.id.ivMore);
        click(chat, R.id.ivMoreFaceAudio);
        // After the refusal a dialog must ask for storage access, and confirming it must open the
        // app's details page in system settings.
        deny();
        assertTrue(dialogTexts().toString(), dialogTexts().contains("需要读写手机存储权限，请去系统设置页面开启"));
        confirmDialog();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(chat).getNextStartedActivity().getAction());
        // With storage granted again only the camera is still denied, so the video call must now
        // ask for the camera instead.
        grant(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(chat, R.id.ivMoreFaceVideo);
        deny();
        assertTrue(dialogTexts().toString(), dialogTexts().contains("需要相机权限，请去系统设置页面开启"));
        // No intent the chat started may name a class from the nertc call kit, so no call screen
        // opened while a permission was missing.
        for (Intent i; (i = shadowOf(chat).getNextStartedActivity()) != null; ) {
            assertTrue(i.toString(), i.getComponent() == null || !i.getComponent().getClassName().contains("nertc"));
        }
    }

    /** Answers the permission request that the app started with a refusal. */
    void deny() {
        // Drains every activity the application started and keeps the last one aimed at
        // UtilsTransActivity. If there is none, request stays null.
        Intent request = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(UtilsTransActivity.class.getName())) request = i;
        }
        // Creating that activity makes it issue the permission request; its shadow then holds the
        // requested permissions and request code.
        Activity asking = setup(UtilsTransActivity.class, request);
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        // Each permission asked for is answered as denied, in the order it was asked.
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode, asked, results);
        idle(300);
    }

    /**
     * Clicks the first view whose text matches. If no view matches, found.get(0) throws
     * IndexOutOfBoundsException.
     */
    static void clickText(Activity a, String text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle(100);
    }

    SplashActivity startFromNotification(ArrayList<IMMessage> messages) {
        // putExtra takes the ArrayList through its Serializable overload, so the whole list
        // travels as one extra.
        Intent intent = new Intent(app(), SplashActivity.class).putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT", messages);
        SplashActivity splash = setup(SplashActivity.class, intent);
        idle(1200);
        return splash;
    }

    @Test
    public void notificationWithOneMessageOpensItsChatAndWithSeveralTheTab() throws Exception {
        sendText(LI, ME, "通知一");
        sendText(WANG, ME, "通知二");
        loginToTabs("gold10001");
        // The activities from the login are destroyed, so the notification start begins with none
        // of them running.
        destroyActivities();
        ArrayList<IMMessage> one = new ArrayList<>();
        one.add(STORE.serviceAs(ME, MsgService.class).queryLastMessage(LI, SessionTypeEnum.P2P));
        // With one message the splash starts the tabs, and the tabs then start the chat with that
        // message's sender.
        TabActivity tab = started(startFromNotification(one), TabActivity.class);
        NavigationActivity chat = started(tab, NavigationActivity.class);
        idle(300);
        assertTrue(fragment(chat) instanceof MsgChatFragment);
        assertEquals("李四", ((TextView) chat.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(texts(chat.findViewById(R.id.listMsg)).contains("通知一"));
        destroyActivities();

        // Copying one keeps LI's message, so several ends up with messages from two different
        // peers.
        ArrayList<IMMessage> several = new ArrayList<>(one);
        several.add(STORE.serviceAs(ME, MsgService.class).queryLastMessage(WANG, SessionTypeEnum.P2P));
        tab = started(startFromNotification(several), TabActivity.class);
        idle(300);
        // With several messages the tabs must switch the pager to index 2 and start no chat.
        assertEquals(2, ((ViewPager) tab.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(null, shadowOf(tab).getNextStartedActivity());
    }
}
