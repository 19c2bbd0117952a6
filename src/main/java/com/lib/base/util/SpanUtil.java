package com.lib.base.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

/**
 * Builds styled text segment by segment: with() starts the first segment, append() the next, and
 * the styling calls apply to the current segment.
 */
public class SpanUtil {

    /**
     * Lies outside the DynamicDrawableSpan values (0 bottom, 1 baseline, 2 center), so it cannot
     * clash with them.
     */
    public static final int ALIGN_CENTER = 101;

    private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();
    private int mStart;
    private int mImageAlign = DynamicDrawableSpan.ALIGN_BOTTOM;

    public static SpanUtil with(CharSequence text) {
        return new SpanUtil().append(text);
    }

    public SpanUtil append(CharSequence text) {
        // mStart marks where the current segment begins. Styling covers from it to the end of the
        // text.
        mStart = mBuilder.length();
        mBuilder.append(text);
        return this;
    }

    /**
     * Alignment of the images added next: ALIGN_CENTER or a DynamicDrawableSpan alignment.
     */
    public SpanUtil imageAlign(int align) {
        mImageAlign = align;
        return this;
    }

    /**
     * Shows the drawable in place of the first placeholder text in the current segment.
     */
    public SpanUtil textImage(Context context, @DrawableRes int res, String placeholder) {
        // The search starts at the current segment. Example: with("a#").append("b#") with
        // placeholder "#" places the image over the second #.
        int index = mBuilder.toString().indexOf(placeholder, mStart);
        Drawable drawable = ContextCompat.getDrawable(context, res);
        if (index >= 0 && drawable != null) {
            // ImageSpan draws nothing without bounds; the drawable's intrinsic size is used.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            int align = mImageAlign == ALIGN_CENTER ? DynamicDrawableSpan.ALIGN_CENTER : mImageAlign;
            // The placeholder text stays in the string; the span only draws over it.
            mBuilder.setSpan(new ImageSpan(drawable, align), index, index + placeholder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public SpanUtil textColor(@ColorInt int color) {
        // With EXCLUSIVE_EXCLUSIVE, text appended later does not take this color.
        mBuilder.setSpan(new ForegroundColorSpan(color), mStart, mBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public CharSequence build() {
        // Returns the live builder, so later calls still change it.
        return mBuilder;
    }
}
