package com.jalnoza.doujin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnoza.doujin.entity.User;
import com.jalnoza.environment.CommonValues;
import com.jalnoza.server.AppServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app under Robolectric with the stand-ins: the app server is started once and
 * CommonValues.SERVER_URL points at it before GoldApplication is created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static AppServer server;

    @BeforeClass
    public static void startServer() {
        // Static, so the server is started once per JVM and every later test class reuses it.
        if (server == null) {
            server = AppServer.start();
        }
        // Set for every class, before its tests' application starts, so the app's requests go to
        // this server.
        CommonValues.INSTANCE.setSERVER_URL(server.url());
    }

    /**
     * The system creates the manifest's providers as the app starts, Robolectric doesn't; utilcode's
     * provider is what points Utils (its activity list, top activity) at this test's application.
     */
    @Before
    public void initUtils() {
        // Runs before each test because each test gets a new application instance.
        Utils.init(RuntimeEnvironment.getApplication());
    }

    /** Posts a form to the app server as another client would, and returns its reply. */
    protected static JsonObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so this only returns replies with a success
        // status.
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A seed account of the app server, as its login by password answers it. */
    protected static User seedUser(String account) throws Exception {
        // The account is put into the form unencoded, so it must not contain form syntax; every
        // seed account is assumed to have the password 123456.
        return new Gson().fromJson(post("api/app/customer/login", "account=" + account + "&type=pwd&password=123456").get("data"), User.class);
    }

    /**
     * Lets the given time pass, on the clock and for real (TaskUtil's timers and the HTTP calls
     * run on other threads), running what reaches the main looper meanwhile.
     */
    protected static void idle(long millis) {
        // A 200 ms margin beyond the requested time, e.g. idle(1000) returns after about 1.2 s of
        // real time.
        long end = System.currentTimeMillis() + millis + 200;
        // First moves the looper clock forward, so delayed posts due within the time run at once.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        while (System.currentTimeMillis() < end) {
            try {
                // An interrupt is swallowed and the wait goes on until the end time.
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
            // Runs what other threads posted to the main looper since the last pass.
            ShadowLooper.idleMainLooper();
        }
    }

    /** The activity that the given one started last, created and resumed. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        android.content.Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so a second call sees the next one
        // or null.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent + ", not " + type.getName());
        }
        // setup takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Fragment fragment(FragmentActivity activity) {
        // Null when no fragment sits in the content container.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The texts shown on the screen, depth first. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not visible hides its whole subtree, so its children are skipped as well.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out.
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
