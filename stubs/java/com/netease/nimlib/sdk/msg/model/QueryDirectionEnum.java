// Stand-in for the NetEase IM SDK (com.netease.nimlib): direction of a history query from its
// anchor (only older messages).
package com.netease.nimlib.sdk.msg.model;

public enum QueryDirectionEnum {
    QUERY_OLD
}
