/*
 * Tests the profile screen MeInfoFragment: avatar from album or camera, refused permission,
 * cancel, and name change. photo() writes a noisy JPEG where the picker or camera would leave it,
 * and the test hands the result back to the host activity. avatarBecomes() then polls the server
 * until the avatar URL changes. It downloads the stored image to check its size and shape, and
 * waits for the screen to show it before checking its colour. Each test sets host first, since
 * info() and pickDialog() read it.
 */
package com.jalnoza.doujin.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.UtilsTransActivity;
import com.jalnoza.doujin.R;
import com.jalnoza.doujin.SeedUserTestCase;
import com.jalnoza.doujin.modules.me.MeInfoFragment;
import com.lib.base.nav.NavigationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Random;

/**
 * Native graphics keep real pixel data, so JPEG encoding, decoding and the colour checks behave as
 * on a device.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeProfileTest extends SeedUserTestCase {

    private NavigationActivity host;

    private Fragment info() {
        return fragment(host);
    }

    /** A grainy photo of the given colour, about a megabyte, as a camera leaves it. */
    private static void photo(OutputStream out, int color) throws Exception {
        // 1200 × 900 is 4:3, which the stored avatar must keep.
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same noise, and so the same JPEG size, on every run.
        Random random = new Random(1);
        int[] pixels = new int[1200 * 900];
        for (int i = 0; i < pixels.length; i++) {
            // nextInt(49) − 24 adds −24 to +24 to each channel, so red 200 becomes 176 to 224; the
            // noise keeps the JPEG large enough that the app must shrink it.
            int r = Color.red(color) + random.nextInt(49) - 24, g = Color.green(color) + random.nextInt(49) - 24, b = Color.blue(color) + random.nextInt(49) - 24;
            // Clamping keeps each channel in 0..255, so a channel of 0 with −24 noise stays 0.
            pixels[i] = Color.rgb(Math.max(0, Math.min(255, r)), Math.max(0, Math.min(255, g)), Math.max(0, Math.min(255, b)));
        }
        bitmap.setPixels(pixels, 0, 1200, 0, 0, 1200, 900);
        // Closes the caller's stream, which also flushes a content-resolver stream before the
        // result is delivered.
        try (OutputStream o = out) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, o);
        }
    }

    /**
     * The server keeps the photo, made small, as the user's avatar, and the screen shows it: the
     * avatar's middle has the photo's colour.
     */
    private void avatarBecomes(String before, int color) throws Exception {
        // Polls up to 20 times 500 ms, about 10 s, for the upload to change the avatar URL.
        String avatar = profile().get("avatar").getAsString();
        for (int i = 0; i < 20 && avatar.equals(before); i++) {
            idle(500);
            avatar = profile().get("avatar").getAsString();
        }
        assertNotEquals(before, avatar);
        byte[] stored;
        try (InputStream in = new URL(avatar).openStream()) {
            stored = in.readAllBytes();
        }
        // The stored image must be at most 200 KB.
        assertTrue(stored.length <= 200 * 1024);
        Bitmap uploaded = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // Checks a 4:3 shape with a small tolerance: 400 × 300 gives 1200 against 1200, and 401 ×
        // 300 gives 1203, still within 4.
        assertTrue(Math.abs(uploaded.getWidth() * 3 - uploaded.getHeight() * 4) <= 4);
        ImageView shown = host.findViewById(R.id.ivAvatar);
        // The image loader sets the drawable asynchronously; up to 10 s is allowed before it must
        // be a BitmapDrawable.
        for (int i = 0; i < 20 && !(shown.getDrawable() instanceof BitmapDrawable); i++) idle(500);
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // Each channel of the centre pixel must be within 40 of the photo colour, which leaves
        // room for the ±24 noise and JPEG loss.
        int middle = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(Math.abs(Color.red(middle) - Color.red(color)) < 40 && Math.abs(Color.green(middle) - Color.green(color)) < 40
                && Math.abs(Color.blue(middle) - Color.blue(color)) < 40);
    }

    private DialogFragment pickDialog() {
        info().requireView().findViewById(R.id.llAvatar).performClick();
        idle(100);
        // The avatar row opens the pick dialog in the fragment's child manager; this returns null
        // if it did not appear.
        return (DialogFragment) info().getChildFragmentManager().findFragmentByTag("PickImageDialog");
    }

    @Test
    public void albumPictureBecomesTheAvatar() throws Exception {
        host = open(MeInfoFragment.class, null);
        idle(500);
        assertEquals("张三", ((TextView) host.findViewById(R.id.tvName)).getText().toString());
        assertEquals("13800000001", ((TextView) host.findViewById(R.id.tvPhone)).getText().toString());
        String before = profile().get("avatar").getAsString();

        // With storage granted, Album goes straight to an ACTION_PICK request with no permission
        // step.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DialogFragment dialog = pickDialog();
        dialog.requireView().findViewById(R.id.tvAlbum).performClick();
        idle(100);
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picture = new File(app.getExternalCacheDir(), "DCIM/album.jpg");
        picture.getParentFile().mkdirs();
        photo(new FileOutputStream(picture), Color.rgb(200, 40, 40));
        // Delivers the picked file's Uri as the result of the same pick request.
        Shadows.shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        avatarBecomes(before, Color.rgb(200, 40, 40));
    }

    @Test
    public void cameraPhotoBecomesTheAvatar() throws Exception {
        host = open(MeInfoFragment.class, null);
        idle(500);
        String before = profile().get("avatar").getAsString();
        // With camera granted, the capture intent carries the Uri where the photo is to be
        // written.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        pickDialog().requireView().findViewById(R.id.tvCamera).performClick();
        idle(100);
        ShadowActivity.IntentForResult shot = Shadows.shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the photo to that Uri as the camera app would.
        photo(app.getContentResolver().openOutputStream(output), Color.rgb(40, 40, 200));
        // The result has no data, so the app must read the photo from the output Uri it chose.
        Shadows.shadowOf(host).receiveResult(shot.intent, Activity.RESULT_OK, null);
        avatarBecomes(before, Color.rgb(40, 40, 200));
    }

    @Test
    public void deniedPermissionOrCancelUploadsNothing() throws Exception {
        host = open(MeInfoFragment.class, null);
        idle(500);
        String before = profile().get("avatar").getAsString();
        // Storage is denied, so Album asks for permission instead of picking.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DialogFragment pick = pickDialog();
        pick.requireView().findViewById(R.id.tvAlbum).performClick();
        idle(100);
        // utilcode asks the system in its own activity, and the user denies.
        Intent ask = Shadows.shadowOf(app).getNextStartedActivity();
        // Builds that activity from the intent; setup makes it request the permissions, and every
        // one is answered as denied.
        Activity system = Robolectric.buildActivity(UtilsTransActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(system).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        system.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        idle(100);
        // Denial closes the pick dialog and shows a tip in the host's own fragment manager, not
        // the fragment's.
        assertFalse(pick.isAdded());
        DialogFragment tip = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("MessageDialog");
        assertTrue(texts(tip.requireView()).contains("需要读写手机存储权限，请去系统设置页面开启"));
        // Confirming the tip opens this app's details page in system settings.
        tip.requireView().findViewById(R.id.tvMessageConfirm).performClick();
        Intent settings = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        pick = pickDialog();
        // Cancel closes the dialog, and the server's avatar stays as it was.
        pick.requireView().findViewById(R.id.tvCancel).performClick();
        idle(500);
        assertFalse(pick.isAdded());
        assertEquals(before, profile().get("avatar").getAsString());
    }

    @Test
    public void nameIsChangedAndShownOnInfo() throws Exception {
        host = open(MeInfoFragment.class, null);
        idle(500);
        host.findViewById(R.id.llName).performClick();
        // The edit screen starts filled with the current name.
        NavigationActivity edit = nextScreen(host);
        EditText name = edit.findViewById(R.id.etName);
        assertEquals("张三", name.getText().toString());
        try {
            name.setText("张三丰");
            edit.findViewById(R.id.tvSave).performClick();
            idle(500);
            assertTrue(edit.isFinishing());
            assertEquals("张三丰", profile().get("name").getAsString());
            // Returning to the info screen reloads the profile, so the new name shows.
            resume(host);
            idle(500);
            assertEquals("张三丰", ((TextView) host.findViewById(R.id.tvName)).getText().toString());
        } finally {
            // Restores the seeded name straight through the API, even after a failed assertion, so
            // other tests see the original name.
            post("api/app/customer/updateCustomerInfo", "customerId=" + user.getId() + "&userLoginMark=" + user.getUserLoginMark()
                    + "&name=" + URLEncoder.encode("张三", "UTF-8"));
        }
    }
}
