package com.lib.base.nav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Opens a fragment as its own screen in a NavigationActivity.
 */
public class Navigation {

    /**
     * Extra keys read back by NavigationActivity.
     */
    static final String KEY_FRAGMENT = "com.lib.base.nav.FRAGMENT";
    static final String KEY_PARAMS = "com.lib.base.nav.PARAMS";

    public static void jumpFragment(Context context, Class<? extends Fragment> cls) {
        jumpFragment(context, cls, null);
    }

    /**
     * The fragment is built by its newInstance(FragmentParams), or by newInstance() when params
     * is null.
     */
    public static void jumpFragment(Context context, Class<? extends Fragment> cls, FragmentParams<?> params) {
        Intent intent = new Intent(context, NavigationActivity.class);
        // Only the class name travels; NavigationActivity loads the class by it.
        intent.putExtra(KEY_FRAGMENT, cls.getName());
        if (params != null) {
            intent.putExtra(KEY_PARAMS, params);
        }
        // A non-Activity context, such as the application, can only start an activity with
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
