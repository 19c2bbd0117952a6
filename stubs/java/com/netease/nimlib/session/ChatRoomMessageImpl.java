// Stand-in for the NetEase IM SDK (com.netease.nimlib): the chat-room message implementation; the
// sender's nick in the room is the message's fromNick.
package com.netease.nimlib.session;

import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessageExtension;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

public class ChatRoomMessageImpl extends c implements ChatRoomMessage {
    public ChatRoomMessageImpl(String roomId, MsgTypeEnum msgType, MsgAttachment attachment) {
        super(roomId, SessionTypeEnum.ChatRoom, msgType, attachment);
    }

    @Override
    public ChatRoomMessageExtension getChatRoomMessageExtension() {
        // Only the nick is carried, unlike the SDK extension, which also has avatar.
        return getFromNick() == null ? null : new ChatRoomMessageExtension(getFromNick());
    }

    @Override
    public String getAttachStr() {
        return getAttachment() == null ? null : getAttachment().toString();
    }
}
