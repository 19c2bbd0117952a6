// Stand-in for the NetEase IM SDK (com.netease.nimlib): the client's login state.
package com.netease.nimlib.sdk;

public enum StatusCode {
    UNLOGIN(0), LOGINED(1), PWD_ERROR(2);

    private final int value;

    StatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    // True once the SDK has given up logging in by itself (the saved account or token was refused).
    public boolean wontAutoLogin() {
        return this == PWD_ERROR;
    }
}
