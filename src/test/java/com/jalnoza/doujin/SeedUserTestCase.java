package com.jalnoza.doujin;

import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.jalnoza.doujin.entity.User;
import com.jalnoza.doujin.util.UserUtil;
import com.lib.base.nav.FragmentParams;
import com.lib.base.nav.Navigation;
import com.lib.base.nav.NavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Logged in as the app server's seed user gold10001 (id 10001) through UserUtil.login, as the
 * login screen does with the server's answer; screens are opened through Navigation and closed
 * after each test.
 */
public abstract class SeedUserTestCase extends AppTestCase {

    protected Application app;
    protected User user;
    /**
     * Only hosts opened through host() are listed here and torn down after each test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        user = seedUser("gold10001");
        UserUtil.INSTANCE.login(app, user, false);
        // Lets what the login posts to the main looper run before the test starts.
        idle(100);
    }

    /** The seed user's profile on the app server. */
    protected JsonObject profile() throws Exception {
        // The server identifies the session by the id and login mark that the login returned.
        return post("api/app/customer/getCustomerInfo", "customerId=" + user.getId() + "&userLoginMark=" + user.getUserLoginMark())
                .getAsJsonObject("data");
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Screens that are already destroyed are skipped.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
    }

    /** The screen comes to the front again, as when the one above it closes. */
    protected void resume(NavigationActivity host) {
        for (ActivityController<?> controller : opened) {
            // Pausing and resuming runs onResume again; only hosts opened by this test are
            // matched.
            if (controller.get() == host) controller.pause().resume();
        }
    }

    /** Navigation.jumpFragment from the application, and the host it starts. */
    protected NavigationActivity open(Class<? extends Fragment> cls, FragmentParams<?> params) {
        Navigation.jumpFragment(app, cls, params);
        // jumpFragment starts from the application context, so the intent is read from the
        // application's shadow.
        return host(Shadows.shadowOf(app).getNextStartedActivity());
    }

    /** The Navigation host that the given activity started last. */
    protected NavigationActivity nextScreen(android.app.Activity from) {
        return host(Shadows.shadowOf(from).getNextStartedActivity());
    }

    /** The fragment class that a started Navigation intent names, and its params. */
    protected static String screenOf(Intent intent) {
        // This key must match the extra that Navigation writes.
        return intent.getStringExtra("com.lib.base.nav.FRAGMENT");
    }

    protected static Object paramsOf(Intent intent) {
        // Throws if the intent has no params extra.
        return ((FragmentParams<?>) intent.getSerializableExtra("com.lib.base.nav.PARAMS")).getParams();
    }

    /** The text of the last toast (ToastUtil shows it in utilcode's own view). */
    protected static String toast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown; get(0) throws if the toast view shows no visible
        // text.
        return toast == null ? null : texts(toast.getView()).get(0);
    }

    private NavigationActivity host(Intent intent) {
        // Anything other than a Navigation host fails the test here, before a controller is built
        // for it.
        if (intent == null || !NavigationActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent + ", not a Navigation screen");
        }
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }
}
