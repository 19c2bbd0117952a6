// Stand-in for the NetEase IM SDK (com.netease.nimlib): another client logged in with the same
// account.
package com.netease.nimlib.sdk.auth;

public class OnlineClient {
    private final int clientType;

    public OnlineClient(int clientType) {
        this.clientType = clientType;
    }

    public int getClientType() {
        return clientType;
    }
}
