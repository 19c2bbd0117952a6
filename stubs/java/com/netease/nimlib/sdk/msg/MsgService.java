// Stand-in for the NetEase IM SDK (com.netease.nimlib): messages, history, recent contacts and
// unread counts of the logged-in account.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.List;

public interface MsgService {
    // Chatting account meaning "the session list is on screen" and "no session is on screen".
    String MSG_CHATTING_ACCOUNT_ALL = "all";
    String MSG_CHATTING_ACCOUNT_NONE = null;

    // Fails with 7101 when the P2P peer has blacklisted the sender.
    InvocationFuture<Void> sendMessage(IMMessage msg, boolean resend);

    InvocationFuture<Void> saveMessageToLocal(IMMessage msg, boolean notify);

    void updateIMMessageStatus(IMMessage msg);

    // Stores the message's local extension.
    void updateIMMessage(IMMessage msg);

    IMMessage queryLastMessage(String account, SessionTypeEnum type);

    InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc);

    // The session being read: its unread count is cleared and stays 0 while it is set.
    void setChattingAccount(String account, SessionTypeEnum type);

    InvocationFuture<List<RecentContact>> queryRecentContacts();

    void deleteRecentContact(RecentContact contact);

    void deleteRecentContact2(String account, SessionTypeEnum type);

    void clearChattingHistory(String account, SessionTypeEnum type);

    int getTotalUnreadCount();

    // Fetches a received file attachment from its url into a local path.
    AbortableFuture<Void> downloadAttachment(IMMessage msg, boolean thumb);
}
