// Stand-in for the NetEase IM SDK (com.netease.nimlib): how people may join a team.
package com.netease.nimlib.sdk.team.constant;

public enum VerifyTypeEnum {
    Free, Apply
}
