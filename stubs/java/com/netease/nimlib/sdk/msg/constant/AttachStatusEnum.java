// Stand-in for the NetEase IM SDK (com.netease.nimlib): transfer state of a message attachment.
package com.netease.nimlib.sdk.msg.constant;

public enum AttachStatusEnum {
    def, transferring, transferred
}
