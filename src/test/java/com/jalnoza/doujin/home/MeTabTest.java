/*
 * Tests the Me tab against the app server's copy of the user. One test reads the seeded user's
 * name, account and member grade, renames the user on the server and checks that coming back to
 * the screen shows the new name, then checks the screen each row opens. The other registers a
 * fresh user, uploads an avatar over HTTP and follows it into the full-screen preview. Server
 * calls identify the user with the parameters built by as.
 */
package com.jalnoza.doujin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalnoza.doujin.R;
import com.jalnoza.doujin.entity.User;
import com.jalnoza.doujin.modules.comm.PreviewActivity;
import com.jalnoza.doujin.modules.me.MeCourseFragment;
import com.jalnoza.doujin.modules.me.MeInfoFragment;
import com.jalnoza.doujin.modules.me.MePrivacyFragment;
import com.jalnoza.doujin.modules.me.MeSettingFragment;
import com.jalnoza.doujin.modules.tab.TabActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The Me tab: the user as the server has it, the avatar preview and the rows. */
public class MeTabTest extends HomeTestCase {

    /**
     * Switches to page 3 and returns the same activity, so it can wrap home(...) directly.
     */
    private static TabActivity me(TabActivity tab) {
        tab.findViewById(R.id.tabMe).performClick();
        idle(500);
        return tab;
    }

    private static String text(TabActivity tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    /**
     * Query parameters the server uses to tell which user a call is for, from the user's id and
     * login mark.
     */
    private static String as(User user) {
        return "customerId=" + user.getId() + "&userLoginMark=" + user.getUserLoginMark();
    }

    @Test
    public void showsTheServersUserOnEachResumeAndTheRowsOpenTheirScreens() throws Exception {
        User user = seedUser("gold10002");
        TabActivity tab = me(home(user));
        assertEquals("李四", text(tab, R.id.tvName));
        assertEquals("gold10002", text(tab, R.id.tvAccount));
        Drawable grade = ((ImageView) tab.findViewById(R.id.ivMember)).getDrawable();
        // The grade icon is compared by the resource id it was made from, here the svip drawable.
        assertEquals(R.drawable.me_member_svip, Shadows.shadowOf(grade).getCreatedFromResId());
        try {
            post("api/app/customer/updateCustomerInfo", as(user) + "&name=" + URLEncoder.encode("李小四", "UTF-8"));
            // Only the resume after coming back can show the new name; nothing else reloads the
            // user.
            comeBack(tab);
            assertEquals("李小四", text(tab, R.id.tvName));
            // The cached user is updated too, not only the label.
            assertEquals("李小四", User.Companion.getUser().getName());
        } finally {
            // Puts the seeded name back even when an assertion above fails.
            post("api/app/customer/updateCustomerInfo", as(user) + "&name=" + URLEncoder.encode("李四", "UTF-8"));
        }
        int[] rows = {R.id.ivEdit, R.id.tvCourse, R.id.tvPrivacy, R.id.tvSetting};
        Class<?>[] screens = {MeInfoFragment.class, MeCourseFragment.class, MePrivacyFragment.class, MeSettingFragment.class};
        // Each row click starts one navigation intent, checked here by the fragment class it
        // names.
        for (int i = 0; i < rows.length; i++) {
            tab.findViewById(rows[i]).performClick();
            Intent next = Shadows.shadowOf(tab).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getStringExtra("com.lib.base.nav.FRAGMENT"));
        }
    }

    @Test
    public void theAvatarOpensInTheFullScreenPreview() throws Exception {
        User user = register();
        // Uploads a PNG from the app's own resources so the avatar has a real image to load.
        upload(user, Files.readAllBytes(Paths.get("src/main/res/drawable-xxhdpi/check_friend.png")));
        TabActivity tab = me(home(user));
        ImageView avatar = tab.findViewById(R.id.ivAvatar);
        assertNotNull(avatar.getDrawable());
        avatar.performClick();
        PreviewActivity preview = open(tab, PreviewActivity.class);
        idle(1000);
        ViewPager pages = preview.findViewById(R.id.viewPager);
        assertEquals(1, pages.getAdapter().getCount());
        // The dot indicator stays hidden for a single image.
        assertEquals(View.GONE, preview.findViewById(R.id.ltAddDot).getVisibility());
        ImageView image = findImage(pages);
        assertNotNull(image.getDrawable());
        // A drawable made from me_photo_default would mean the image failed to load.
        assertNotEquals("not the error image", R.drawable.me_photo_default, Shadows.shadowOf(image.getDrawable()).getCreatedFromResId());
        // A tap on the image closes the preview.
        image.performClick();
        assertTrue(preview.isFinishing());
    }

    /**
     * Depth-first, returning the first ImageView in child order, the view itself if it is one, or
     * null when the tree has none.
     */
    private static ImageView findImage(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView found = findImage(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Uploads an avatar for the user, as the Me info screen does. */
    private static void upload(User user, byte[] png) throws Exception {
        // The user goes in the query string, the file in a multipart body.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "api/app/customer/uploadAvatar?" + as(user)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
        try (OutputStream out = c.getOutputStream()) {
            // One part named avatar, with a file name and an image type, closed by the final
            // boundary below.
            out.write(("--xyz\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"a.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(png);
            out.write("\r\n--xyz--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        // Reads the response to the end so the exchange completes before the home screen loads.
        c.getInputStream().readAllBytes();
    }
}
