// Stand-in for the NERTC call kit's entry point (ConfigIM.configG2): a device that keeps its setup,
// logs the account in and keeps the token service without asking it for anything.
package com.netease.yunxin.nertc.nertcvideocall.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.LoginInfo;

public class NERTCVideoCall {
    private static NERTCVideoCall instance;

    private String appKey;
    private VideoCallOptions options;
    private String account;
    private TokenService tokenService;

    private NERTCVideoCall() {
    }

    public static synchronized NERTCVideoCall sharedInstance() {
        if (instance == null) {
            instance = new NERTCVideoCall();
        }
        return instance;
    }

    /**
     * The context is ignored here. The call kit uses it to set itself up.
     */
    public void setupAppKey(Context context, String appKey, VideoCallOptions options) {
        this.appKey = appKey;
        this.options = options;
    }

    // Answers on the main looper; fails with -1 until setupAppKey has been called.
    public void login(final String account, final String token, final RequestCallback<LoginInfo> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appKey == null) {
                callback.onFailed(-1);
                return;
            }
            this.account = account;
            callback.onSuccess(new LoginInfo(account, token));
        });
    }

    public void setTokenService(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    // For tests: the account that the call kit logged in, null before.
    public String getAccount() {
        return account;
    }
}
