/*
 * Manages image files in the cache directory. compressImageFile decodes a large image with
 * power-of-two subsampling and turns it upright from its EXIF orientation. It then re-encodes it
 * as JPEG, lowering first the quality and then the size until the result fits, and writes it to a
 * fresh randomImageFile. cacheImageFile and bitmapToFile create missing parent directories before
 * use.
 */
package com.lib.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.lib.base.app.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Image files in the app's cache directory ("image").
 */
public class FileUtil {

    /**
     * The longest side, in pixels, that the subsampled decode aims for. For example, a 5000 px
     * side gives 5000 and then 2500, both above the limit, then 1250, so inSampleSize ends at 4.
     */
    private static final int MAX_SIDE = 2048;

    /**
     * Gives a JPEG copy of src of at most maxSizeKb, turned upright; src itself when it is already
     * small enough, or is not a readable image.
     */
    public static File compressImageFile(File src, int maxSizeKb) {
        // The limit is multiplied as a long so that a large maxSizeKb cannot overflow int.
        if (src == null || src.length() <= maxSizeKb * 1024L) {
            return src;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. For a file
        // that is not an image they stay negative, so the loop exits at once and the full decode
        // below returns null.
        BitmapFactory.decodeFile(src.getPath(), options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(src.getPath(), options);
        if (bitmap == null) {
            return src;
        }
        bitmap = rotate(bitmap, src);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        while (true) {
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            // Stopping at a 1-pixel side ends the loop even when the limit cannot be met, in which
            // case the written file may still exceed maxSizeKb.
            if (out.size() <= maxSizeKb * 1024L || bitmap.getWidth() <= 1 || bitmap.getHeight() <= 1) {
                break;
            }
            // Quality steps through 90, 80 … 30, seven encodes, before any scaling; after that
            // each pass shrinks both sides to 3/4 at quality 30.
            if (quality > 30) {
                quality -= 10;
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 3 / 4, bitmap.getHeight() * 3 / 4, true);
            }
        }
        // The file is not pre-created; FileOutputStream creates it on open.
        File file = randomImageFile(false);
        try (OutputStream os = new FileOutputStream(file)) {
            out.writeTo(os);
            return file;
        } catch (IOException e) {
            return src;
        }
    }

    /**
     * A file named name in the image cache; create makes an empty file when none exists.
     */
    public static File cacheImageFile(String name, boolean create) {
        // The directory is created on each call, so callers never have to prepare it.
        File dir = new File(BaseApplication.getInstance().getCacheDir(), "image");
        dir.mkdirs();
        File file = new File(dir, name);
        if (create) {
            try {
                // A failure to create the file is ignored, and the File is returned all the same.
                file.createNewFile();
            } catch (IOException ignored) {
            }
        }
        return file;
    }

    public static File randomImageFile(boolean create) {
        return cacheImageFile(UUID.randomUUID() + ".jpg", create);
    }

    /**
     * Writes bitmap as PNG; false when it could not be written.
     */
    public static boolean bitmapToFile(Bitmap bitmap, File file) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream os = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only the plain 90, 180 and 270 degree orientations are applied; any other tag value, or EXIF
     * that cannot be read, returns the bitmap unchanged.
     */
    private static Bitmap rotate(Bitmap bitmap, File src) {
        int degrees;
        try {
            int orientation = new ExifInterface(src.getPath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException e) {
            degrees = 0;
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The rotation matrix yields a new bitmap, with width and height swapped for 90 and 270
        // degrees.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
