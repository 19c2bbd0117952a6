// Stand-in for the NetEase IM SDK (com.netease.nimlib): a message attachment.
package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

public interface MsgAttachment extends Serializable {
}
