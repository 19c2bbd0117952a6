// Stand-in for the NetEase IM SDK (com.netease.nimlib): the message implementation behind IMMessage
// (the app's IMTimeMsg extends it, so a bare instance answers empty defaults).
package com.netease.nimlib.session;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.Map;
import java.util.UUID;

/**
 * Keeps every message field in a plain field with a setter, so the store can restamp the sender,
 * direction, time and status. The four-argument constructor starts a message as sending, with a
 * random uuid and the current time. The bare constructor leaves uuid null, status draft and
 * direction Out. isTheSame compares only uuids, so a bare instance never matches anything, not
 * even itself.
 */
public class c implements IMMessage {
    private String uuid;
    private String sessionId;
    private SessionTypeEnum sessionType = SessionTypeEnum.None;
    private MsgTypeEnum msgType = MsgTypeEnum.undef;
    private String fromAccount;
    private String fromNick;
    private String content;
    private MsgDirectionEnum direct = MsgDirectionEnum.Out;
    private MsgStatusEnum status = MsgStatusEnum.draft;
    private MsgAttachment attachment;
    private AttachStatusEnum attachStatus = AttachStatusEnum.def;
    private long time;
    private Map<String, Object> localExtension;
    private CustomMessageConfig config;

    public c() {
    }

    // A new outgoing message with its own uuid.
    public c(String sessionId, SessionTypeEnum sessionType, MsgTypeEnum msgType, MsgAttachment attachment) {
        this.uuid = UUID.randomUUID().toString();
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.msgType = msgType;
        this.attachment = attachment;
        this.status = MsgStatusEnum.sending;
        this.time = System.currentTimeMillis();
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionTypeEnum sessionType) {
        this.sessionType = sessionType;
    }

    @Override
    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    @Override
    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    @Override
    public String getFromNick() {
        return fromNick;
    }

    public void setFromNick(String fromNick) {
        this.fromNick = fromNick;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public MsgDirectionEnum getDirect() {
        return direct;
    }

    public void setDirect(MsgDirectionEnum direct) {
        this.direct = direct;
    }

    @Override
    public MsgStatusEnum getStatus() {
        return status;
    }

    @Override
    public void setStatus(MsgStatusEnum status) {
        this.status = status;
    }

    @Override
    public MsgAttachment getAttachment() {
        return attachment;
    }

    @Override
    public AttachStatusEnum getAttachStatus() {
        return attachStatus;
    }

    public void setAttachStatus(AttachStatusEnum attachStatus) {
        this.attachStatus = attachStatus;
    }

    @Override
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public Map<String, Object> getRemoteExtension() {
        return null; // no sender here sets one
    }

    @Override
    public Map<String, Object> getLocalExtension() {
        return localExtension;
    }

    @Override
    public void setLocalExtension(Map<String, Object> localExtension) {
        this.localExtension = localExtension;
    }

    @Override
    public CustomMessageConfig getConfig() {
        return config;
    }

    @Override
    public void setConfig(CustomMessageConfig config) {
        this.config = config;
    }

    @Override
    public boolean isTheSame(IMMessage other) {
        return uuid != null && other instanceof c && uuid.equals(((c) other).uuid);
    }
}
