// Stand-in for the NetEase IM SDK (com.netease.nimlib): who may invite team members.
package com.netease.nimlib.sdk.team.constant;

public enum TeamInviteModeEnum {
    Manager, All
}
