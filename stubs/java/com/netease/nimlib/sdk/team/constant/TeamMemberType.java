// Stand-in for the NetEase IM SDK (com.netease.nimlib): team roles.
package com.netease.nimlib.sdk.team.constant;

public enum TeamMemberType {
    Normal, Owner, Manager
}
