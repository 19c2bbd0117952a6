// Stand-in for the NetEase IM SDK (com.netease.nimlib): gives the link addresses of a room in
// independent mode.
package com.netease.nimlib.sdk.chatroom.model;

import java.util.List;

public interface ChatRoomIndependentCallback {
    List<String> getChatRoomLinkAddresses(String roomId, String account);
}
