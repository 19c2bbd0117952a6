// Stand-in for the NetEase IM SDK (com.netease.nimlib): how a friend request is handled.
package com.netease.nimlib.sdk.friend.constant;

public enum VerifyType {
    DIRECT_ADD
}
