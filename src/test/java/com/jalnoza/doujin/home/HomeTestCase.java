package com.jalnoza.doujin.home;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalnoza.doujin.AppTestCase;
import com.jalnoza.doujin.entity.User;
import com.jalnoza.doujin.modules.login.SplashActivity;
import com.jalnoza.doujin.modules.tab.TabActivity;
import com.jalnoza.doujin.util.UserUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** A logged-in start: a user of the app server, logged in as the app does, lands on TabActivity. */
public abstract class HomeTestCase extends AppTestCase {

    /**
     * Counts registrations in this JVM, so phone numbers made in the same second still differ.
     */
    private static int registered;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private JsonObject data;

    @Before
    public void keepServerData() throws Exception {
        // Deep copy, so whatever a test changes in the server data can be put back afterwards.
        data = server.data().deepCopy();
        // A TabActivity left by another test would take this start's intent (startFromSplash).
        java.lang.reflect.Field alive = TabActivity.class.getDeclaredField("sTabActivity");
        alive.setAccessible(true);
        alive.set(null, null);
    }

    @After
    public void closeScreens() {
        // Only keys present before the test are put back; a key that a test added stays.
        for (String key : data.keySet()) server.data().add(key, data.get(key));
        server.cutNextPackage(-1);
        // Screens are closed in reverse order of opening.
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
    }

    /** A user the app server registers now by SMS code: no friends, no messages, grade none. */
    protected static User register() throws Exception {
        // The server names the user after the phone's last four digits, which this keeps apart.
        String phone = String.format("139%04d%04d", System.currentTimeMillis() / 1000 % 10000, ++registered % 10000);
        // For example, at 1712345678 s on the third call the phone is 13956780003; its last four
        // digits come from the counter.
        post("api/app/customer/sendSms", "type=register&phone=" + phone);
        // The code is read back from what the test server sent to that phone.
        JsonObject r = post("api/app/customer/register", "phone=" + phone + "&smsCode=" + server.lastSms(phone, "register"));
        return new Gson().fromJson(r.get("data"), User.class);
    }

    /** Logs the user in through UserUtil and starts from SplashActivity. */
    protected TabActivity home(User user) {
        UserUtil.INSTANCE.login(RuntimeEnvironment.getApplication(), user, false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Lets the splash screen start its next activity before open() checks which one it is.
        idle(1200);
        TabActivity tab = open(splash, TabActivity.class);
        idle(500);
        return tab;
    }

    /** Leaves the screen for another app and comes back to it. */
    protected void comeBack(Activity activity) {
        for (ActivityController<?> c : screens) {
            // Only activities made by open() are in the list; any other activity passed in is
            // ignored.
            if (c.get() == activity) c.pause().stop().restart().resume();
        }
        idle(300);
    }

    /** The activity that the given one started last, created and resumed (closed after the test). */
    protected <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        // A missing intent and a different screen both fail with the same message.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent + ", not " + type.getName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Kept so closeScreens can destroy it after the test.
        screens.add(controller);
        return controller.get();
    }
}
