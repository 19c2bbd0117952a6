// Stand-in for the NetEase IM SDK (com.netease.nimlib): MsgService and MsgServiceObserve for one
// account (the logged-in one unless another is named), answered by NimServerStore.
package com.netease.nimlib.server;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.session.c;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

final class Msgs implements MsgService, MsgServiceObserve {
    private final NimServerStore s;
    private final String as;

    Msgs(NimServerStore s, String as) {
        this.s = s;
        this.as = as;
    }

    private String me() {
        return as != null ? as : s.account;
    }

    private NimServerStore.Account account() {
        String me = me();
        return me == null ? null : s.accounts.get(me);
    }

    // The sender keeps the message (failed ones too); the peer or the team members get copies.
    @Override
    public InvocationFuture<Void> sendMessage(IMMessage msg, boolean resend) {
        c m = (c) msg;
        String from = me();
        NimServerStore.Account sender = account();
        if (sender == null) {
            m.setStatus(MsgStatusEnum.fail);
            return NimServerStore.result(NimServerStore.NOT_LOGGED_IN, null);
        }
        m.setFromAccount(from);
        m.setFromNick(sender.info.name);
        m.setDirect(MsgDirectionEnum.Out);
        m.setTime(System.currentTimeMillis());
        List<String> to = new ArrayList<>();
        to.add(from);
        int code = NimServerStore.OK;
        String sessionId = m.getSessionId();
        if (m.getSessionType() == SessionTypeEnum.P2P) {
            NimServerStore.Account peer = sessionId == null ? null : s.accounts.get(sessionId);
            if (peer == null) {
                code = NimServerStore.NOT_FOUND;
            } else if (peer.black.contains(from)) {
                code = NimServerStore.BLOCKED;
            } else if (!sessionId.equals(from)) {
                to.add(sessionId);
            }
        } else if (m.getSessionType() == SessionTypeEnum.Team) {
            NimServerStore.TeamData team = s.teams.get(sessionId);
            if (team == null) {
                code = NimServerStore.NO_TEAM;
            } else if (team.member(from) == null) {
                code = NimServerStore.NOT_IN_TEAM;
            } else {
                to = team.active();
            }
        } else {
            code = NimServerStore.BAD_PARAM;
        }
        try {
            if (code == NimServerStore.OK) s.upload(m);
        } catch (IOException e) {
            code = NimServerStore.BAD_PARAM;
        }
        m.setStatus(code == NimServerStore.OK ? MsgStatusEnum.success : MsgStatusEnum.fail);
        s.deliver(m, from, code == NimServerStore.OK ? to : NimServerStore.list(from));
        if (from.equals(s.account)) s.fire(NimServerStore.MSG_STATUS, m);
        return NimServerStore.result(code, null);
    }

    @Override
    public InvocationFuture<Void> saveMessageToLocal(IMMessage msg, boolean notify) {
        c m = (c) msg;
        NimServerStore.Account a = account();
        if (a == null) return NimServerStore.result(NimServerStore.NOT_LOGGED_IN, null);
        if (m.getFromAccount() == null) {
            m.setFromAccount(a.id);
            m.setFromNick(a.info.name);
        }
        boolean unread = m.getDirect() == MsgDirectionEnum.In && (m.getConfig() == null || m.getConfig().enableUnreadCount);
        a.keep(NimServerStore.copy(m), unread);
        if (notify && a.id.equals(s.account)) s.fire(NimServerStore.RECEIVE, NimServerStore.list(NimServerStore.copy(msg)));
        return NimServerStore.result(NimServerStore.OK, null);
    }

    @Override
    public void updateIMMessageStatus(IMMessage msg) {
        c stored = stored(msg);
        if (stored != null) stored.setStatus(msg.getStatus());
    }

    @Override
    public void updateIMMessage(IMMessage msg) {
        c stored = stored(msg);
        if (stored != null) stored.setLocalExtension(msg.getLocalExtension() == null ? null : new HashMap<>(msg.getLocalExtension()));
    }

    private c stored(IMMessage msg) {
        NimServerStore.Account a = account();
        int at = a == null ? -1 : a.find(msg);
        return at < 0 ? null : a.msgs.get(at);
    }

    @Override
    public IMMessage queryLastMessage(String account, SessionTypeEnum type) {
        NimServerStore.Account a = account();
        List<c> session = a == null ? new ArrayList<>() : a.session(account, type);
        return session.isEmpty() ? null : NimServerStore.copy(session.get(session.size() - 1));
    }

    // Up to limit messages of the anchor's session stored before the anchor.
    @Override
    public InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc) {
        // direction is never read, so QUERY_NEW gets the same older messages as QUERY_OLD, unlike
        // the SDK, which answers the messages after the anchor for QUERY_NEW.
        NimServerStore.Account a = account();
        if (a == null) return NimServerStore.result(NimServerStore.NOT_LOGGED_IN, null);
        List<c> session = a.session(anchor.getSessionId(), anchor.getSessionType());
        int end = 0;
        while (end < session.size() && !session.get(end).isTheSame(anchor)) end++;
        if (end == session.size()) {
            end = 0;
            while (end < session.size() && session.get(end).getTime() <= anchor.getTime()) end++;
        }
        List<IMMessage> list = new ArrayList<>();
        for (int i = Math.max(0, end - limit); i < end; i++) list.add(NimServerStore.copy(session.get(i)));
        if (!asc) Collections.reverse(list);
        return NimServerStore.result(NimServerStore.OK, list);
    }

    @Override
    public void setChattingAccount(String account, SessionTypeEnum type) {
        s.chattingId = account;
        s.chattingType = type;
        NimServerStore.Account a = account();
        NimServerStore.Contact contact = a == null || account == null ? null : a.contact(account, type, false);
        if (contact != null) contact.unreadCount = 0;
    }

    @Override
    public InvocationFuture<List<RecentContact>> queryRecentContacts() {
        NimServerStore.Account a = account();
        if (a == null) return NimServerStore.result(NimServerStore.NOT_LOGGED_IN, null);
        List<RecentContact> list = NimServerStore.copies(a.recents.values());
        Collections.sort(list, (x, y) -> Long.compare(y.getTime(), x.getTime()));
        return NimServerStore.result(NimServerStore.OK, list);
    }

    @Override
    public void deleteRecentContact(RecentContact contact) {
        deleteRecentContact2(contact.getContactId(), contact.getSessionType());
    }

    @Override
    public void deleteRecentContact2(String account, SessionTypeEnum type) {
        NimServerStore.Account a = account();
        if (a != null) a.recents.remove(type + "/" + account);
    }

    @Override
    public void clearChattingHistory(String account, SessionTypeEnum type) {
        NimServerStore.Account a = account();
        if (a != null) a.msgs.removeAll(a.session(account, type));
    }

    @Override
    public int getTotalUnreadCount() {
        NimServerStore.Account a = account();
        int count = 0;
        if (a != null) {
            for (NimServerStore.Contact contact : a.recents.values()) count += contact.unreadCount;
        }
        return count;
    }

    // Copies the file behind the attachment's url to a local path (the thumbnail path for thumb).
    @Override
    public AbortableFuture<Void> downloadAttachment(IMMessage msg, boolean thumb) {
        if (!(msg.getAttachment() instanceof FileAttachment) || ((FileAttachment) msg.getAttachment()).getUrl() == null) {
            return NimServerStore.result(NimServerStore.BAD_PARAM, null);
        }
        c m = (c) msg;
        FileAttachment f = (FileAttachment) m.getAttachment();
        File file;
        try {
            // The url is opened as a local file URI instead of being fetched over the network as
            // the SDK does; an http or https url makes the File constructor throw
            // IllegalArgumentException, which answers NOT_FOUND.
            file = s.copyFile(new File(URI.create(f.getUrl())), "nim", m.getUuid() + (thumb ? "_thumb" : ""));
        } catch (IOException | IllegalArgumentException e) {
            return NimServerStore.result(NimServerStore.NOT_FOUND, null);
        }
        boolean thumbOnly = thumb && (f instanceof ImageAttachment || f instanceof VideoAttachment);
        List<c> targets = NimServerStore.list(m);
        if (stored(m) != null) targets.add(stored(m));
        for (c target : targets) {
            FileAttachment a = (FileAttachment) target.getAttachment();
            if (thumbOnly) {
                a.setThumbPath(file.getPath());
            } else {
                a.setPath(file.getPath());
            }
            target.setAttachStatus(AttachStatusEnum.transferred);
        }
        if (me() != null && me().equals(s.account)) s.fire(NimServerStore.MSG_STATUS, m);
        return NimServerStore.result(NimServerStore.OK, null);
    }

    @Override
    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        s.observe(NimServerStore.RECEIVE, observer, register);
    }

    @Override
    public void observeMsgStatus(Observer<IMMessage> observer, boolean register) {
        s.observe(NimServerStore.MSG_STATUS, observer, register);
    }
}
