/*
 * Keeps the running application in a static field set in onCreate, so getInstance and getSelf
 * return null before that call has run.
 */
package com.lib.base.app;

import android.app.Application;

import androidx.multidex.MultiDexApplication;

/**
 * app application 基类
 */
public abstract class BaseApplication extends MultiDexApplication {

    protected static BaseApplication mInstance;

    public static Application getInstance() {
        return mInstance;
    }

    public static BaseApplication getSelf() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;
    }
}
