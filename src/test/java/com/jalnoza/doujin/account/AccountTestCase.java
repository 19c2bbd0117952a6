package com.jalnoza.doujin.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnoza.doujin.AppTestCase;
import com.jalnoza.doujin.entity.User;
import com.jalnoza.doujin.util.AppCache;
import com.jalnoza.doujin.util.UserUtil;
import com.lib.base.nav.FragmentParams;
import com.lib.base.nav.Navigation;
import com.lib.base.nav.NavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The account screens, opened as Navigation opens them, against the app server stand-in. */
abstract class AccountTestCase extends AppTestCase {

    protected Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** User and utilcode's SPUtils keep the user and the account in statics beyond the test. */
    @After
    public void signOut() {
        // Runs even when the test fails, so the next test starts logged out and with no saved
        // account.
        UserUtil.INSTANCE.logout(app, false);
        AppCache.INSTANCE.saveAccount("");
    }

    protected NavigationActivity open(Class<? extends Fragment> cls, FragmentParams<?> params) {
        Navigation.jumpFragment(app, cls, params);
        // Controllers are not kept, so screens opened here are never destroyed by this class.
        return Robolectric.buildActivity(NavigationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    protected NavigationActivity open(Class<? extends Fragment> cls) {
        return open(cls, null);
    }

    /** Runs the main looper until the condition holds, while the HTTP calls and timers run. */
    protected static void await(BooleanSupplier condition) {
        // Waits at most 10 s of real time, then fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before the first idle, so one that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks and returns the toast it leads to; ToastUtil draws its text in a view of its own. */
    protected static String toastOf(Activity activity, int id) {
        // Cleared first so that an earlier toast cannot satisfy the wait.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        Toast toast = ShadowToast.getLatestToast();
        // All texts in the toast view are joined, in depth-first order.
        return String.join("", texts(toast.getView()));
    }

    /** Clicks and waits until the screen closes itself. */
    protected static void clickAndAwaitFinish(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Returns once finish() has been called; the activity is not destroyed.
        await(activity::isFinishing);
    }

    protected static String started(Activity from) {
        // Consumes the intent, so each started screen is seen only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    protected static void assertStarted(Activity from, Class<?> type) {
        assertEquals(type.getName(), started(from));
    }

    /** A request as another client of the server sends it (another device, or a test's setup). */
    protected static JsonObject post(String path, String... pairs) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // Arguments come as name and value pairs; an odd count throws. FormBody encodes the
        // values.
        for (int i = 0; i < pairs.length; i += 2) form.add(pairs[i], pairs[i + 1]);
        Request request = new Request.Builder().url(server.url() + path).post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The body is parsed whatever the status, unlike the form post in AppTestCase.
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** Registers a phone on the server by its SMS code; the account has no password yet. */
    protected static User register(String phone) throws Exception {
        post("api/app/customer/sendSms", "type", "register", "phone", phone);
        // The code the server recorded for this phone as a register SMS.
        JsonObject result = post("api/app/customer/register", "phone", phone, "smsCode", server.lastSms(phone, "register"));
        return new Gson().fromJson(result.get("data"), User.class);
    }
}
