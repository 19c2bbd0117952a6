// Stand-in for the NetEase IM SDK (com.netease.nimlib): a room and the number of accounts in it.
package com.netease.nimlib.sdk.chatroom.model;

public class ChatRoomInfo {
    private final String roomId;
    private int onlineUserCount;

    public ChatRoomInfo(String roomId, int onlineUserCount) {
        this.roomId = roomId;
        this.onlineUserCount = onlineUserCount;
    }

    public String getRoomId() {
        return roomId;
    }

    public int getOnlineUserCount() {
        return onlineUserCount;
    }

    public void setOnlineUserCount(int onlineUserCount) {
        this.onlineUserCount = onlineUserCount;
    }
}
