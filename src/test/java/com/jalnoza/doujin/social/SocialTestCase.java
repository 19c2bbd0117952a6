/*
 * Shared base for the social tests. Before each test it resets the three seed accounts in the IM
 * store; it also gives helpers that open Navigation screens, find and click views by id or by
 * visible text, read toasts and wait on asynchronous answers. Screens are started with Robolectric
 * controllers kept in a map, so that resume can later replay onPause and onResume on the same
 * activity. Most helpers end with idle(0), and waitFor repeats it for results that need more than
 * one pass.
 */
package com.jalnoza.doujin.social;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.jalnoza.doujin.AppTestCase;
import com.jalnoza.doujin.entity.User;
import com.jalnoza.doujin.util.UserUtil;
import com.lib.base.nav.FragmentParams;
import com.lib.base.nav.Navigation;
import com.lib.base.nav.NavigationActivity;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.model.Friend;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.server.NimServerStore;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contacts and teams: the seed accounts of stubs/data/server.json (10001 张三, 10002 李四,
 * 10003 王五) start each test with no friends, blacklist or teams; other accounts are played
 * through the IM store.
 */
public abstract class SocialTestCase extends AppTestCase {

    /**
     * IM ids of the seed accounts.
     */
    static final String ZHANG = "10001", LI = "10002", WANG = "10003";
    /**
     * One store shared by all tests; serviceAs returns a service that acts as the named account.
     */
    static final NimServerStore IM = NimServerStore.get();

    @Before
    public void clearSeedAccounts() {
        // Each seed account unfriends everyone, unblocks everyone, then dismisses the teams it
        // owns and quits the rest.
        for (String id : new String[]{ZHANG, LI, WANG}) {
            FriendService friends = IM.serviceAs(id, FriendService.class);
            for (Friend f : friends.getFriends()) friends.deleteFriend(f.getAccount(), true);
            for (String b : friends.getBlackList()) friends.removeFromBlackList(b);
            TeamService teams = IM.serviceAs(id, TeamService.class);
            // The team list arrives through a callback that fails the test on any error code; the
            // final idle(0) comes after all three accounts have queued their queries.
            teams.queryTeamList().setCallback(callback(list -> {
                for (Team t : list) {
                    // Owned teams are dismissed and the others quit, so afterwards no seed account
                    // is left in any team.
                    boolean owner = teams.queryTeamMemberBlock(t.getId(), id).getType() == TeamMemberType.Owner;
                    if (owner) teams.dismissTeam(t.getId()); else teams.quitTeam(t.getId());
                }
            }));
        }
        idle(0);
    }

    /** Logs in on the app server, then through the app's own UserUtil.login as the login screen does. */
    static User login(String account) throws Exception {
        User user = seedUser(account);
        UserUtil.INSTANCE.login(RuntimeEnvironment.getApplication(), user, false);
        idle(0);
        return user;
    }

    /** Idles until the condition holds (an HTTP answer has come), for at most 5 s. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        // Runs at most 50 passes of idle(0), stopping as soon as the condition holds; the
        // condition is checked once more after the loop, so a success on the last pass still
        // counts.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) idle(0);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The code a call answers with. */
    static int answer(com.netease.nimlib.sdk.InvocationFuture<?> call) {
        // A one-element array lets the anonymous callback write the code back; it stays 0 if no
        // answer arrives within the single idle(0).
        int[] code = {0};
        call.setCallback(new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                // Success is reported as 200, so callers compare a single int for both outcomes.
                code[0] = 200;
            }

            @Override
            public void onFailed(int c) {
                code[0] = c;
            }
        });
        idle(0);
        return code[0];
    }

    static void befriend(String a, String b) {
        // Adds b to a's friends directly with DIRECT_ADD and an empty message, with no
        // verification step.
        IM.serviceAs(a, FriendService.class).addFriend(
                new com.netease.nimlib.sdk.friend.model.AddFriendData(b,
                        com.netease.nimlib.sdk.friend.constant.VerifyType.DIRECT_ADD, ""));
    }

    /**
     * One-method body that callback runs with a successful result.
     */
    interface Then<T> {
        void run(T value);
    }

    /**
     * Wraps a success handler; any failure code becomes an AssertionError, so a seeding call that
     * fails stops the test.
     */
    static <T> RequestCallback<T> callback(Then<T> then) {
        return new RequestCallback<T>() {
            @Override
            public void onSuccess(T value) {
                then.run(value);
            }

            @Override
            public void onFailed(int code) {
                throw new AssertionError("failed: " + code);
            }
        };
    }

    /** Opens a fragment in Navigation's host, as the app's jumpFragment does. */
    static NavigationActivity open(Class<? extends Fragment> cls, FragmentParams<?> params) {
        Application app = RuntimeEnvironment.getApplication();
        // jumpFragment starts an activity from the application context; the shadow hands back that
        // intent so it can be started here under a controller.
        Navigation.jumpFragment(app, cls, params);
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        return start(intent);
    }

    /**
     * Controller of each activity started through start, kept so that resume can drive that
     * activity's lifecycle later.
     */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    private static NavigationActivity start(Intent intent) {
        // setup takes the activity through create, start and resume before it is returned.
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        idle(0);
        return controller.get();
    }

    /** Comes back to an activity (its onPause and onResume run), as after the screen above it closed. */
    static void resume(Activity activity) {
        // An activity that was not started through start has no controller here, and this line
        // throws NullPointerException.
        CONTROLLERS.get(activity).pause().resume();
        idle(0);
    }

    /** The Navigation screen that the given activity opened last, with the fragment it shows. */
    static NavigationActivity screen(Activity from, Class<? extends Fragment> cls) {
        // getNextStartedActivity consumes the intent, so each started screen can be taken only
        // once.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("nothing started");
        NavigationActivity activity = start(intent);
        // Fails when a different fragment was opened, naming that fragment in the message.
        if (fragment(activity).getClass() != cls) throw new AssertionError("opened " + fragment(activity));
        return activity;
    }

    /**
     * All texts under the window's decor view, in the order texts returns them.
     */
    static List<String> shown(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle(0);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /** Clicks the clickable view that holds the visible text, e.g. a list row. */
    static void clickText(View root, String text) {
        // find matches only a TextView whose whole text equals the given one.
        View v = find(root, text);
        if (v == null) throw new AssertionError("no " + text + " in " + texts(root));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // The click goes to the nearest ancestor with a click listener, so a click on a row's
        // label reaches the row.
        v.performClick();
        idle(0);
    }

    static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so texts in GONE or INVISIBLE parts
        // are never matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, returning the first match found.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of the last toast (ToastUtil shows it in a custom view). */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown since the last reset.
        if (toast == null) return null;
        // A toast with a custom view carries no text of its own, so the texts under its view are
        // joined with no separator.
        if (toast.getView() != null) return String.join("", texts(toast.getView()));
        return ShadowToast.getTextOfLatestToast();
    }

    static int shownResource(android.widget.ImageView image) {
        // The drawable's source resource id, so assertions compare it against R.drawable values.
        return Shadows.shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
