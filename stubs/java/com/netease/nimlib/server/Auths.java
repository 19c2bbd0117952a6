// Stand-in for the NetEase IM SDK (com.netease.nimlib): login, logout and the login-state observers
// of the client, answered by NimServerStore.
package com.netease.nimlib.server;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus;
import com.netease.nimlib.sdk.lifecycle.SdkLifecycleObserver;

import java.util.List;

final class Auths implements AuthService, AuthServiceObserver, SdkLifecycleObserver {
    private final NimServerStore s;

    Auths(NimServerStore s) {
        this.s = s;
    }

    // A refused login leaves the client logged out (302).
    @Override
    public AbortableFuture<LoginInfo> login(LoginInfo info) {
        int code = s.login(info);
        if (code != NimServerStore.OK && s.account == null) s.status = StatusCode.UNLOGIN;
        return NimServerStore.result(code, code == NimServerStore.OK ? info : null);
    }

    @Override
    public void logout() {
        if (s.account != null) s.logout();
    }

    @Override
    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        s.observe(NimServerStore.ONLINE, observer, register);
    }

    @Override
    public void observeLoginSyncDataStatus(Observer<LoginSyncStatus> observer, boolean register) {
        s.observe(NimServerStore.SYNC, observer, register);
    }

    // Only one client per account exists here, so this never fires.
    @Override
    public void observeOtherClients(Observer<List<OnlineClient>> observer, boolean register) {
        s.observe(NimServerStore.CLIENTS, observer, register);
    }

    // Answers at once when NIMClient.init has already run.
    @Override
    public void observeMainProcessInitCompleteResult(final Observer<Boolean> observer, boolean register) {
        s.observe(NimServerStore.INIT, observer, register);
        if (register && s.initialized) NimServerStore.post(() -> observer.onEvent(Boolean.TRUE));
    }
}
