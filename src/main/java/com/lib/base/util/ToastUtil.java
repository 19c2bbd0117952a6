/*
 * Holds one shared ToastUtils. setToast replaces it with any non-null instance; otherwise the
 * first show builds a black-background, white-text default.
 */
package com.lib.base.util;

import android.graphics.Color;

import com.blankj.utilcode.util.ToastUtils;

public class ToastUtil {

    private static ToastUtils mToast;

    public static void setToast(ToastUtils toast) {
        if (toast != null) {
            mToast = toast;
        }
    }

    public static void show(String text) {
        if (mToast == null) {
            mToast = ToastUtils.make().setBgColor(Color.BLACK).setTextColor(Color.WHITE);
        }
        mToast.show(text);
    }
}
