/*
 * Builds a modal progress spinner that the user cannot dismiss, and implements HttpLoading so it
 * can be passed wherever that interface is expected. The constructor does all the work: it removes
 * the title, blocks back-press and outside-touch cancelling, and sets a padded box with a rounded
 * dark background holding a ProgressBar as the content.
 */
package com.lib.base.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lib.base.http.core.HttpLoading;

/**
 * A small modal spinner on a dark rounded box; it cannot be cancelled by the user.
 */
public class LoadingDialog extends AvoidLeakDialog implements HttpLoading {

    public LoadingDialog(Context context) {
        super(context, 0);
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // Density turns dp into pixels; at density 2.0 the corner radius becomes 16 px and the
        // padding 40 px.
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x99000000);
        background.setCornerRadius(8 * density);
        FrameLayout box = new FrameLayout(context);
        int padding = Math.round(20 * density);
        box.setPadding(padding, padding, padding, padding);
        box.setBackground(background);
        box.addView(new ProgressBar(context));
        setContentView(box);
        // A transparent window background leaves only the rounded box visible; the null check
        // guards dialogs that have no window.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
