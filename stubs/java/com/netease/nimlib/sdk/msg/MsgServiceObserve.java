// Stand-in for the NetEase IM SDK (com.netease.nimlib): message observers.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

public interface MsgServiceObserve {
    void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register);

    // Status and attachment changes of messages.
    void observeMsgStatus(Observer<IMMessage> observer, boolean register);
}
