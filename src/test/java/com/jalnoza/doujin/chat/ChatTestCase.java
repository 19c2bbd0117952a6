/*
 * Shared base for the chat tests. Before each test it resets the seed accounts' chats and
 * blacklists in the store, and after each test it tears down every activity it built. setup builds
 * activities and records their controllers. started, back and openChat move those recorded
 * activities through pause, stop, restart and destroy in the order Android uses when one screen
 * opens over or returns to another. The static helpers click views, read texts from windows and
 * dialogs, and grant permissions on the application's shadow.
 */
package com.jalnoza.doujin.chat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.jalnoza.doujin.AppTestCase;
import com.jalnoza.doujin.R;
import com.jalnoza.doujin.modules.tab.TabActivity;
import com.jalnoza.doujin.modules.tab.TabMsgFragment;
import com.jalnoza.doujin.util.JumpUtil;
import com.jalnoza.doujin.util.UserUtil;
import com.lib.base.nav.NavigationActivity;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.server.NimServerStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Chat tests, the permissions granted: the seed users 10001 (me, 张三), 10002 (李四) and 10003 (王五), their chats cleared. */
public abstract class ChatTestCase extends AppTestCase {
    static final String ME = "10001", LI = "10002", WANG = "10003";
    static final NimServerStore STORE = NimServerStore.get();
    /**
     * Holds every controller created through setup, in creation order. destroyActivities walks the
     * list backwards, and controller looks activities up in it.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void clearChats() {
        // These permissions are granted before each test, and tests that need a refusal deny them
        // afterwards.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String[] ids = {ME, LI, WANG};
        for (String a : ids) {
            MsgService msgs = STORE.serviceAs(a, MsgService.class);
            // Other tests' conversations (teams among them) go too, so each test starts empty.
            msgs.queryRecentContacts().setCallback(new RequestCallbackWrapper<List<RecentContact>>() {
                @Override
                public void onResult(int code, List<RecentContact> contacts, Throwable e) {
                    for (RecentContact c : contacts) {
                        msgs.clearChattingHistory(c.getContactId(), c.getSessionType());
                        msgs.deleteRecentContact2(c.getContactId(), c.getSessionType());
                    }
                }
            });
            // Also clears each P2P history among the three accounts, including the account's own,
            // and removes every blacklist entry between them.
            for (String b : ids) {
                msgs.clearChattingHistory(b, SessionTypeEnum.P2P);
                STORE.serviceAs(a, FriendService.class).removeFromBlackList(b);
            }
        }
        idle(0);
    }

    @After
    public void destroyActivities() {
        // Walks backwards so later activities end before the ones under them. Activities already
        // destroyed are skipped, and each one is paused or stopped only if its lifecycle has
        // reached that state.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> c = controllers.get(i);
            if (c.get().isDestroyed()) continue;
            Lifecycle.State state = ((LifecycleOwner) c.get()).getLifecycle().getCurrentState();
            if (state == Lifecycle.State.RESUMED) c.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) c.stop();
            c.destroy();
        }
        idle(0);
    }

    /** Logs the seed account in as the login screen does (UserUtil.login) and opens the tabs. */
    TabActivity loginToTabs(String account) throws Exception {
        UserUtil.INSTANCE.login(app(), seedUser(account), false);
        TabActivity tab = setup(TabActivity.class, null);
        idle(300);
        return tab;
    }

    /** Selects the message tab; answers its view. */
    static View msgTab(TabActivity tab) {
        click(tab, R.id.tabMsg);
        // Throws AssertionError if no TabMsgFragment is attached after the click.
        for (androidx.fragment.app.Fragment f : tab.getSupportFragmentManager().getFragments()) {
            if (f instanceof TabMsgFragment) return f.requireView();
        }
        throw new AssertionError("no message tab");
    }

    <T extends Activity> T setup(Class<T> type, android.content.Intent intent) {
        // The controller is recorded so destroyActivities can end this activity after the test.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private ActivityController<?> controller(Activity a) {
        // Matches by identity, so an activity not built through setup fails here.
        for (ActivityController<?> c : controllers) if (c.get() == a) return c;
        throw new AssertionError("not set up: " + a);
    }

    /** The activity that from started last, created and resumed over it. */
    <T extends Activity> T started(Activity from, Class<T> type) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when nothing was started or when the next started intent names another class. A
        // null component would throw NullPointerException instead.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent + ", not " + type.getName());
        }
        // Unless it is finishing, the old activity pauses before the new one is created and stops
        // after it.
        if (!from.isFinishing()) controller(from).pause();
        T next = setup(type, intent);
        if (!from.isFinishing()) controller(from).stop();
        return next;
    }

    /** Leaves top (finished) for under, which comes back to the front. */
    void back(Activity top, Activity under) {
        // top pauses, under restarts and resumes, and then top stops and is destroyed, the order
        // of a back navigation.
        controller(top).pause();
        controller(under).restart().resume();
        controller(top).stop().destroy();
        idle(300);
    }

    NavigationActivity openChat(Activity from, String id, SessionTypeEnum type) {
        JumpUtil.INSTANCE.toChat(from, id, type);
        NavigationActivity chat = started(from, NavigationActivity.class);
        idle(300);
        return chat;
    }

    static void sendText(String from, String to, String text) {
        STORE.sendAs(from, MessageBuilder.createTextMessage(to, SessionTypeEnum.P2P, text));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(100);
    }

    static List<String> screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The texts of the dialog showing now. */
    static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty list when no dialog was shown or the latest one is no longer showing.
        return d == null || !d.isShowing() ? new ArrayList<>() : texts(d.getWindow().getDecorView());
    }

    static void confirmDialog() {
        // Clicks the confirm view of the latest dialog. This throws if no dialog was shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvMessageConfirm).performClick();
        idle(100);
    }
}
