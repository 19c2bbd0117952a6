// Stand-in for the NetEase IM SDK (com.netease.nimlib): friend fields that can be set.
package com.netease.nimlib.sdk.friend.constant;

public enum FriendFieldEnum {
    ALIAS
}
