/*
 * Checks the first launch: SplashActivity is built and resumed, time is let pass so its delayed
 * hand-off runs, then the test expects the splash to be finishing and to have started a
 * NavigationActivity hosting LoginFragment whose visible texts include the login label. It prints
 * the screen and its texts, then renders the decor view into a bitmap saved as a PNG under target.
 */
package com.jalnoza.doujin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnoza.doujin.modules.login.LoginFragment;
import com.jalnoza.doujin.modules.login.SplashActivity;
import com.lib.base.nav.NavigationActivity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import java.util.List;

/**
 * The start: SplashActivity as a new user shows the login screen after its delay. It reports the
 * screen reached, with a picture of it in target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {

    @Test
    public void newUserReachesLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // idle moves the main looper clock forward 1000 ms and also waits that long in real time,
        // so timers on other threads can post back; a splash delay longer than this would leave
        // the splash unfinished.
        idle(1000);
        assertTrue(splash.isFinishing());
        // next fails with an AssertionError unless the splash's last started intent names
        // NavigationActivity, then builds that activity from the intent.
        NavigationActivity host = next(splash, NavigationActivity.class);
        assertEquals(LoginFragment.class, fragment(host).getClass());
        List<String> texts = texts(host.getWindow().getDecorView());
        System.out.println("Screen: " + host.getClass().getSimpleName() + " / " + fragment(host).getClass().getSimpleName());
        System.out.println("Texts: " + texts);
        // Passing the whole list as the message shows every collected text on failure; texts skips
        // invisible views and empty texts.
        assertTrue(texts.toString(), texts.contains("登录"));
        View root = host.getWindow().getDecorView();
        // The decor view has its size from the layout done by setup; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
