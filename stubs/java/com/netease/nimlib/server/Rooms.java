// Stand-in for the NetEase IM SDK (com.netease.nimlib): ChatRoomService and
// ChatRoomServiceObserver, answered by NimServerStore. Named for another account, it enters and
// sends as that account; otherwise as the client (its login, or the independent-mode account when
// logged out). Entering and leaving post member-in/exit notifications to the room.
package com.netease.nimlib.server;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomNotificationAttachment;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.session.ChatRoomMessageImpl;
import com.netease.nimlib.session.c;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers room calls from NimServerStore's in-memory rooms rather than a server. enteredRooms ties
 * each room the client entered to the client's own account, and a Rooms made for a named account
 * never writes to it. Every message, including member notices, is stored in the room, but the
 * observers fire only when the client is in the room and someone else sent the message. History
 * ignores the direction argument: it always walks the stored list newest first from startTime
 * back, up to limit. A room is created on its first entry or send, so fetchRoomInfo gives
 * NOT_FOUND for a room never used.
 */
final class Rooms implements ChatRoomService, ChatRoomServiceObserver {
    private static final int NO_LINK = 415;

    private final NimServerStore s;
    private final String as;

    Rooms(NimServerStore s, String as) {
        this.s = s;
        this.as = as;
    }

    private NimServerStore.Room room(String roomId) {
        NimServerStore.Room r = s.rooms.get(roomId);
        if (r == null) s.rooms.put(roomId, r = new NimServerStore.Room(roomId));
        return r;
    }

    @Override
    public AbortableFuture<EnterChatRoomResultData> enterChatRoomEx(EnterChatRoomData data, int retryCount) {
        String me = as != null ? as : s.account;
        if (me == null) {
            if (data.getIndependentCallback() == null) return NimServerStore.result(NimServerStore.NOT_LOGGED_IN, null);
            List<String> links = data.getIndependentCallback().getChatRoomLinkAddresses(data.getRoomId(), data.getAccount());
            if (links == null || links.isEmpty()) return NimServerStore.result(NO_LINK, null);
            NimServerStore.Account a = data.getAccount() == null ? null : s.accounts.get(data.getAccount());
            if (a == null || a.token == null || !a.token.equals(data.getToken())) return NimServerStore.result(NimServerStore.BAD_TOKEN, null);
            me = a.id;
        }
        NimServerStore.Room r = room(data.getRoomId());
        if (as == null) s.enteredRooms.put(r.id, me);
        if (r.members.add(me)) notice(r, me, NotificationType.ChatRoomMemberIn);
        return NimServerStore.result(NimServerStore.OK, new EnterChatRoomResultData(new ChatRoomInfo(r.id, r.members.size())));
    }

    @Override
    public InvocationFuture<List<ChatRoomMessage>> pullMessageHistoryEx(String roomId, long startTime, int limit, QueryDirectionEnum direction) {
        List<ChatRoomMessage> list = new ArrayList<>();
        NimServerStore.Room r = s.rooms.get(roomId);
        for (int i = r == null ? -1 : r.msgs.size() - 1; i >= 0 && list.size() < limit; i--) {
            c m = r.msgs.get(i);
            if (m.getTime() <= startTime) list.add(view(m, mine(roomId)));
        }
        return NimServerStore.result(NimServerStore.OK, list);
    }

    @Override
    public InvocationFuture<ChatRoomInfo> fetchRoomInfo(String roomId) {
        NimServerStore.Room r = s.rooms.get(roomId);
        return r == null ? NimServerStore.<ChatRoomInfo>result(NimServerStore.NOT_FOUND, null)
                : NimServerStore.result(NimServerStore.OK, new ChatRoomInfo(roomId, r.members.size()));
    }

    @Override
    public InvocationFuture<Void> sendMessage(ChatRoomMessage msg, boolean resend) {
        c m = (c) msg;
        String me = mine(m.getSessionId());
        if (me == null) {
            m.setStatus(MsgStatusEnum.fail);
            return NimServerStore.result(NimServerStore.NOT_LOGGED_IN, null);
        }
        m.setFromAccount(me);
        m.setFromNick(s.nick(me));
        m.setDirect(MsgDirectionEnum.Out);
        m.setTime(System.currentTimeMillis());
        m.setStatus(MsgStatusEnum.success);
        post(room(m.getSessionId()), m);
        return NimServerStore.result(NimServerStore.OK, null);
    }

    @Override
    public void exitChatRoom(String roomId) {
        String me = as != null ? as : s.enteredRooms.remove(roomId);
        NimServerStore.Room r = s.rooms.get(roomId);
        if (me != null && r != null && r.members.remove(me)) notice(r, me, NotificationType.ChatRoomMemberExit);
    }

    @Override
    public void observeReceiveMessage(Observer<List<ChatRoomMessage>> observer, boolean register) {
        s.observe(NimServerStore.ROOM, observer, register);
    }

    // The account this service speaks for in the room: the named one, or the client's if it entered.
    private String mine(String roomId) {
        return as != null ? as : s.enteredRooms.get(roomId);
    }

    private void notice(NimServerStore.Room r, String account, NotificationType type) {
        ChatRoomMessageImpl m = new ChatRoomMessageImpl(r.id, MsgTypeEnum.notification,
                new ChatRoomNotificationAttachment(type, NimServerStore.list(account), NimServerStore.list(s.nick(account))));
        m.setFromAccount(account);
        m.setFromNick(s.nick(account));
        m.setStatus(MsgStatusEnum.success);
        post(r, m);
    }

    // Keeps the message in the room and hands it to the client if it is in the room as someone else.
    private void post(NimServerStore.Room r, c m) {
        r.msgs.add(NimServerStore.copy(m));
        String client = s.enteredRooms.get(r.id);
        if (client != null && !client.equals(m.getFromAccount())) {
            s.fire(NimServerStore.ROOM, NimServerStore.list((ChatRoomMessage) view(m, client)));
        }
    }

    private static ChatRoomMessage view(c m, String viewer) {
        c copy = NimServerStore.copy(m);
        copy.setDirect(viewer != null && viewer.equals(m.getFromAccount()) ? MsgDirectionEnum.Out : MsgDirectionEnum.In);
        return (ChatRoomMessage) copy;
    }
}
