// Stand-in for the NetEase IM SDK (com.netease.nimlib): a member's notification setting for a team.
package com.netease.nimlib.sdk.team.constant;

public enum TeamMessageNotifyTypeEnum {
    All, Mute
}
