/*
 * Holds the settings of the http library, reached through Http.config(). Http reads baseUrl only
 * when a service is built, but debug and the params interceptor on each request, and AppCallback
 * reads appConfig on each result. So a setting changed after services exist takes effect at
 * different times depending on the field.
 */
package com.lib.base.http.core;

import android.content.Context;

import com.lib.base.app.BaseApplication;
import com.lib.base.http.interceptor.ParamsInterceptor;
import com.lib.base.http.result.AppResult;
import com.lib.base.widget.LoadingDialog;

import java.io.File;

/**
 * Process-wide settings, read by Http each time a service is built.
 */
public class HttpConfig {

    private boolean debug;
    private String baseUrl;
    private ParamsInterceptor paramsInterceptor;
    /**
     * Makes a loading indicator from a Context; by default each one is a new LoadingDialog.
     */
    private LoadingConfig loadingConfig = LoadingDialog::new;
    private AppConfig appConfig;
    private File downloadPath;

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public ParamsInterceptor getParamsInterceptor() {
        return paramsInterceptor;
    }

    public void setParamsInterceptor(ParamsInterceptor paramsInterceptor) {
        this.paramsInterceptor = paramsInterceptor;
    }

    public LoadingConfig getLoadingConfig() {
        return loadingConfig;
    }

    public void setLoadingConfig(LoadingConfig loadingConfig) {
        this.loadingConfig = loadingConfig;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * The app's files/download directory, created on first use.
     */
    public File getDownloadPath() {
        if (downloadPath == null) {
            downloadPath = new File(BaseApplication.getInstance().getFilesDir(), "download");
        }
        // mkdirs runs on every call, so a deleted directory is recreated; its result is not
        // checked.
        downloadPath.mkdirs();
        return downloadPath;
    }

    public interface LoadingConfig {
        HttpLoading newLoading(Context context);
    }

    /**
     * The app's side of the common parameters and of failure handling.
     */
    public interface AppConfig {
        String getUserId();

        String getUserIdKey();

        String getUserLoginMark();

        String getVersion();

        /**
         * The server answered that this login is no longer valid.
         */
        void conflictLogin();

        <T> void toast(AppResult<T> result);
    }
}
