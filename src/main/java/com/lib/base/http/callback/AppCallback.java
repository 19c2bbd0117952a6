package com.lib.base.http.callback;

import com.lib.base.http.Http;
import com.lib.base.http.core.HttpConfig;
import com.lib.base.http.result.AppResult;
import com.lib.base.http.result.HttpFailure;
import com.lib.base.http.result.HttpStatus;

/**
 * For AppResult answers: a success code goes to onHttpSuccess; a failure code or a transport
 * failure goes to onHttpFailure(AppResult), whose default shows the message through
 * AppConfig.toast. The "logged in elsewhere" code first calls AppConfig.conflictLogin.
 */
public abstract class AppCallback<T> extends BaseCallback<AppResult<T>> {

    /**
     * Both server failure codes and transport failures end here. The HttpFailure toast of
     * BaseCallback is bypassed.
     */
    public void onHttpFailure(AppResult<T> result) {
        HttpConfig.AppConfig appConfig = Http.config().getAppConfig();
        if (appConfig != null) {
            appConfig.toast(result);
        }
    }

    @Override
    public void onHttpFailure(HttpFailure failure) {
        // Wrapping the failure as an AppResult lets one overload handle both kinds.
        onHttpFailure(new AppResult<T>(failure.getStatus(), failure.getMessage()));
    }

    @Override
    protected void onBody(AppResult<T> result) {
        HttpStatus status = result.getStatus();
        if (status == HttpStatus.SUCCESS) {
            onHttpSuccess(result);
            return;
        }
        HttpConfig.AppConfig appConfig = Http.config().getAppConfig();
        // conflictLogin runs before onHttpFailure, and only when an AppConfig is set.
        if (status == HttpStatus.CONFLICT_LOGIN && appConfig != null) {
            appConfig.conflictLogin();
        }
        onHttpFailure(result);
    }
}
