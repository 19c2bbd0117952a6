// Stand-in for the NetEase IM SDK (com.netease.nimlib): builds chat-room messages.
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.session.ChatRoomMessageImpl;

public final class ChatRoomMessageBuilder {
    private ChatRoomMessageBuilder() {
    }

    public static ChatRoomMessage createChatRoomTextMessage(String roomId, String text) {
        ChatRoomMessageImpl msg = new ChatRoomMessageImpl(roomId, MsgTypeEnum.text, null);
        msg.setContent(text);
        return msg;
    }
}
