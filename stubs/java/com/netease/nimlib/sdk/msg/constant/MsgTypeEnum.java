// Stand-in for the NetEase IM SDK (com.netease.nimlib): message kinds (undef for empty messages).
package com.netease.nimlib.sdk.msg.constant;

public enum MsgTypeEnum {
    undef, text, image, audio, video, file, notification, tip, avchat, nrtc_netcall
}
