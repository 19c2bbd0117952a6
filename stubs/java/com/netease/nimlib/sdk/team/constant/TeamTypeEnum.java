// Stand-in for the NetEase IM SDK (com.netease.nimlib): team kinds.
package com.netease.nimlib.sdk.team.constant;

public enum TeamTypeEnum {
    Normal, Advanced
}
