// Stand-in for the NetEase IM SDK (com.netease.nimlib): the entry point; everything is answered by
// the in-process NimServerStore.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.server.NimServerStore;

public final class NIMClient {
    private NIMClient() {
    }

    // A non-null loginInfo logs that account in at once (auto-login).
    public static void init(Context context, LoginInfo loginInfo, SDKOptions options) {
        NimServerStore.get().init(context, loginInfo, options);
    }

    public static <T> T getService(Class<T> cls) {
        return NimServerStore.get().serviceAs(null, cls);
    }

    public static StatusCode getStatus() {
        return NimServerStore.get().status();
    }
}
