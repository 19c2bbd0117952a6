/*
 * Checks the crash screen from an uncaught exception through to the copy and restart buttons. The
 * crash library's provider is created by hand, which swaps the default uncaught handler, and a
 * WebFragment started without its parameters gives a real exception to feed it. A security manager
 * that refuses only exits lets the handler and the restart button run up to System.exit, and
 * assertExits turns that refusal into a check. The original handler and security manager are
 * restored in the finally block, so later tests run with neither swapped.
 */
package com.jalnoza.doujin.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.widget.TextView;

import com.jalnoza.doujin.AppTestCase;
import com.jalnoza.doujin.R;
import com.jalnoza.doujin.modules.comm.CrashErrorActivity;
import com.jalnoza.doujin.modules.comm.WebFragment;
import com.jalnoza.doujin.modules.login.SplashActivity;
import com.lib.base.nav.Navigation;
import com.lib.base.nav.NavigationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/**
 * An uncaught exception in an activity opens CrashErrorActivity. Under Robolectric the exception
 * reaches the test, which hands it to the default handler as the system would; the handler and the
 * restart end the process with System.exit, which is refused here and seen as a SecurityException.
 */
public class CrashTest extends AppTestCase {

    @Test
    public void crashShowsLogWithRestartAndCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Kept to prove the provider installed a different handler and to put it back afterwards.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        // The system creates the manifest's providers as the app starts, Robolectric doesn't:
        // CustomActivityOnCrash's provider is what installs its handler.
        ProviderInfo info = app.getPackageManager().resolveContentProvider(app.getPackageName() + ".customactivityoncrashinitprovider", 0);
        // The provider is found by its authority, the package name plus the library's fixed
        // suffix, and built from the class name it resolves to.
        Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class), info.authority);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertNotSame(system, handler);

        // WebFragment opened without its WebParams throws while the activity starts.
        Navigation.jumpFragment(app, WebFragment.class);
        RuntimeException crash = null;
        try {
            // Setup runs create, start and resume on the intent that jumpFragment recorded, and
            // the exception escapes from that.
            Robolectric.buildActivity(NavigationActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        } catch (RuntimeException e) {
            crash = e;
        }
        assertNotNull(crash);
        // The lambda below needs an effectively final variable, which crash is not because it is
        // assigned in the catch.
        Throwable thrown = crash;

        SecurityManager previous = System.getSecurityManager();
        // Allows every permission check except exit, which throws with the status in its message
        // so assertExits can read it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The handler starts the crash screen before it exits; that start is what next picks
            // up.
            assertExits(() -> handler.uncaughtException(Thread.currentThread(), thrown));
            CrashErrorActivity error = next(app, CrashErrorActivity.class);
            String log = ((TextView) error.findViewById(R.id.tvErrorLog)).getText().toString();
            // The log holds the exception's class name and a WebFragment frame from its stack
            // trace.
            assertTrue(log, log.contains(crash.getClass().getName()) && log.contains("WebFragment"));

            // Clears earlier toasts so the latest toast can only come from the copy click.
            ShadowToast.reset();
            error.findViewById(R.id.tvCopy).performClick();
            idle(100);
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(log, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("[复制成功]", texts(ShadowToast.getLatestToast().getView()).toString());

            // Restart also ends with status 10; the finishing and the splash start checked next
            // must happen before the refused exit.
            assertExits(() -> error.findViewById(R.id.tvRestart).performClick());
            assertTrue(error.isFinishing());
            assertEquals(SplashActivity.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
        } finally {
            System.setSecurityManager(previous);
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    /**
     * Passes only when the action is stopped at exit with status 10; another SecurityException
     * message fails the assertEquals, and a normal return fails with an AssertionError.
     */
    private static void assertExits(Runnable action) {
        try {
            action.run();
        } catch (SecurityException e) {
            assertEquals("exit 10", e.getMessage());
            return;
        }
        throw new AssertionError("the process was not ended");
    }

    /**
     * Takes the intent the application recorded last, checks its target class and runs it through
     * create, start and resume.
     */
    private static <T extends android.app.Activity> T next(Application app, Class<T> type) {
        android.content.Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
