// Stand-in for the NetEase IM SDK (com.netease.nimlib): chat-room observer.
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;

import java.util.List;

public interface ChatRoomServiceObserver {
    // Messages of other accounts in the rooms this client has entered.
    void observeReceiveMessage(Observer<List<ChatRoomMessage>> observer, boolean register);
}
