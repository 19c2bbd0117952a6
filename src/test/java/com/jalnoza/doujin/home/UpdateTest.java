/*
 * Tests the update check that runs when the home screen starts, with the server's version data set
 * before the start. Each test reads the update and download dialogs by their fragment tags. By
 * default the server offers version 1.1.0, a newer one, and the tests turn that into the same
 * version, a forced update or a download cut after 200 bytes. assertInstalled checks that the
 * saved file matches the stub package byte for byte and that the screens close.
 */
package com.jalnoza.doujin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalnoza.doujin.R;
import com.jalnoza.doujin.modules.tab.TabActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.lib.base.http.Http;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The update check on start: the manifest's version (1.0.0, code 1) against the version the server holds. */
public class UpdateTest extends HomeTestCase {

    /**
     * Null when no dialog with that tag is attached.
     */
    private DialogFragment dialog(TabActivity tab, String tag) {
        return (DialogFragment) tab.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(DialogFragment d, int id) {
        return ((TextView) d.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void noUpdateWhenTheServerHoldsThisVersion() throws Exception {
        // Setting both the name and the code to the app's own values leaves nothing newer to
        // offer.
        server.data().getAsJsonObject("version").addProperty("versionName", "1.0.0");
        server.data().getAsJsonObject("version").addProperty("versionNo", "1");
        TabActivity tab = home(seedUser("gold10003"));
        assertNull(dialog(tab, "AppUpdateDialog"));
    }

    @Test
    public void newerVersionOffersAnUpdateThatCanWait() throws Exception {
        TabActivity tab = home(seedUser("gold10003"));
        DialogFragment update = dialog(tab, "AppUpdateDialog");
        assertEquals("V1.1.0", text(update, R.id.tvUpdateVersion));
        assertEquals("1. 修复已知问题\n2. 优化体验", text(update, R.id.tvUpdateContent));
        View cancel = update.requireView().findViewById(R.id.tvUpdateCancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // Cancelling closes the dialog without starting a download or closing the screen.
        cancel.performClick();
        idle(300);
        assertNull(dialog(tab, "AppUpdateDialog"));
        assertNull(dialog(tab, "AppDownloadDialog"));
        assertFalse(tab.isFinishing());
    }

    @Test
    public void forcedUpdateDownloadsThePackageAndInstallsIt() throws Exception {
        server.data().getAsJsonObject("version").addProperty("force", true);
        TabActivity tab = home(seedUser("gold10003"));
        DialogFragment update = dialog(tab, "AppUpdateDialog");
        assertEquals(View.GONE, update.requireView().findViewById(R.id.tvUpdateCancel).getVisibility());
        // A forced update can't be dismissed: no cancel button and not cancelable.
        assertFalse(update.isCancelable());
        update.requireView().findViewById(R.id.tvUpdateConfirm).performClick();
        idle(1000);
        DialogFragment download = dialog(tab, "AppDownloadDialog");
        assertEquals("V1.1.0", text(download, R.id.tvDownloadVersion));
        // The 603-byte package finishes within the one-second wait.
        assertEquals("100%", text(download, R.id.tvDownloadRate));
        assertInstalled(tab);
    }

    @Test
    public void downloadResumesFromTheBytesSavedAfterACut() throws Exception {
        // The server breaks the next package download after 200 bytes; HomeTestCase resets this
        // after the test.
        server.cutNextPackage(200);
        TabActivity tab = home(seedUser("gold10003"));
        dialog(tab, "AppUpdateDialog").requireView().findViewById(R.id.tvUpdateConfirm).performClick();
        idle(1000);
        DialogFragment download = dialog(tab, "AppDownloadDialog");
        // 200 of 603 bytes came before the cut
        assertEquals("33%", text(download, R.id.tvDownloadRate));
        assertFalse(tab.isFinishing());
        // The resumed download finishes within the 4.5 seconds waited, without restarting from
        // zero.
        idle(4500);
        assertEquals("100%", text(download, R.id.tvDownloadRate));
        assertInstalled(tab);
    }

    /** The installer was handed the package, whole, and the app closed its screens. */
    private void assertInstalled(TabActivity tab) throws Exception {
        // The install intent is recorded on the application, not on the tab activity.
        Intent install = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is found in the HTTP library's download folder by the last segment of the
        // install URI.
        File apk = new File(Http.config().getDownloadPath(), install.getData().getLastPathSegment());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/app-update.apk")), Files.readAllBytes(apk.toPath()));
        assertTrue(tab.isFinishing());
    }
}
