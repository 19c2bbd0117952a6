// Stand-in for the NetEase IM SDK (com.netease.nimlib): an account's profile.
package com.netease.nimlib.sdk.uinfo.model;

public interface NimUserInfo extends UserInfo {
    String getAccount();

    String getName();

    String getAvatar();

    String getMobile();

    // JSON text; null when the account has none.
    String getExtension();
}
