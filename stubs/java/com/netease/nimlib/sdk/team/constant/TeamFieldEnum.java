// Stand-in for the NetEase IM SDK (com.netease.nimlib): team fields that can be set.
package com.netease.nimlib.sdk.team.constant;

public enum TeamFieldEnum {
    Name, Announcement, ICON, VerifyType, InviteMode, BeInviteMode, TeamUpdateMode, TeamExtensionUpdateMode
}
