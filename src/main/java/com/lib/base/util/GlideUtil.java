package com.lib.base.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.lib.base.http.Http;

/**
 * Image loading. A url may be absolute, relative to the server (see Http.baseAppUrl), a local
 * path or empty; an empty one shows the placeholder.
 */
public class GlideUtil {

    public static void loadImage(ImageView view, String url) {
        // Glide.with(view) ties the load to the lifecycle of the view's host.
        Glide.with(view).load(model(url)).into(view);
    }

    public static void loadImage(ImageView view, int drawableRes) {
        Glide.with(view).load(drawableRes).into(view);
    }

    /**
     * placeholderRes, a drawable or a color, shows while loading and when the load fails.
     */
    public static void loadImage(ImageView view, String url, int placeholderRes) {
        Drawable placeholder = placeholder(view.getContext(), placeholderRes);
        // The same drawable serves as placeholder and as error image.
        Glide.with(view).load(model(url)).placeholder(placeholder).error(placeholder).into(view);
    }

    public static void loadCircleImage(ImageView view, String url) {
        Glide.with(view).load(model(url)).circleCrop().into(view);
    }

    /**
     * radius is in dp.
     */
    public static void loadRoundImage(ImageView view, String url, int radius) {
        // Example: radius 8 on a density-2.0 screen gives 16 px.
        int px = Math.round(radius * view.getResources().getDisplayMetrics().density);
        // CenterCrop runs first so the corners round the cropped image. RoundedCorners requires a
        // radius above 0, hence at least 1.
        Glide.with(view).load(model(url)).transform(new CenterCrop(), new RoundedCorners(Math.max(px, 1))).into(view);
    }

    private static String model(String url) {
        // Empty urls become null instead of being resolved against the server.
        return TextUtils.isEmpty(url) ? null : Http.baseAppUrl(url);
    }

    private static Drawable placeholder(Context context, int res) {
        // res must be a valid resource id, or getResourceTypeName throws.
        if ("color".equals(context.getResources().getResourceTypeName(res))) {
            return new ColorDrawable(ContextCompat.getColor(context, res));
        }
        return ContextCompat.getDrawable(context, res);
    }
}
