package com.lib.base.nav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lib.base.app.BaseActivity;
import com.lib.base.app.BaseFragment;
import com.lib.base.app.BaseViewModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Hosts the one fragment that Navigation names, filling the content view. Back presses go to
 * the fragment's BaseFragment.onBackPressed first.
 */
public class NavigationActivity extends BaseActivity<BaseViewModel> {

    @Override
    protected BaseViewModel initViewModel() {
        // This host has no view model of its own.
        return null;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, newFragment())
                    .commit();
        }
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onBackPressed() {
        // Found by android.R.id.content, the container the fragment was added to.
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // true from the fragment consumes the press; otherwise the activity handles it.
        if (fragment instanceof BaseFragment && ((BaseFragment<?>) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Calls newInstance on the Kotlin companion (or a static newInstance), with the params when
     * there are any; without params a class lacking newInstance() is built by its constructor.
     */
    private Fragment newFragment() {
        String name = getIntent().getStringExtra(Navigation.KEY_FRAGMENT);
        FragmentParams<?> params = (FragmentParams<?>) getIntent().getSerializableExtra(Navigation.KEY_PARAMS);
        try {
            // A missing extra or a name that does not resolve ends in the RuntimeException below.
            Class<?> cls = Class.forName(name, true, getClassLoader());
            Object target = null;
            Class<?> holder = cls;
            try {
                // A Kotlin companion object is the public static field Companion. newInstance is
                // then looked up on its class and called on it.
                Field companion = cls.getField("Companion");
                target = companion.get(null);
                holder = target.getClass();
            } catch (NoSuchFieldException ignored) {
            }
            if (params != null) {
                // With params there is no fallback: without newInstance(FragmentParams) creation
                // fails.
                Method method = holder.getMethod("newInstance", FragmentParams.class);
                return (Fragment) method.invoke(target, params);
            }
            try {
                return (Fragment) holder.getMethod("newInstance").invoke(target);
            } catch (NoSuchMethodException e) {
                // Needs a public no-argument constructor.
                return (Fragment) cls.getConstructor().newInstance();
            }
        } catch (Exception e) {
            // Every reflection failure, including an exception thrown inside newInstance, is
            // rethrown with the class name.
            throw new RuntimeException("Cannot create fragment " + name, e);
        }
    }
}
