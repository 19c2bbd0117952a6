// Stand-in for NetEase's IM cloud and the SDK's client state: one in-process store for the JVM
// with accounts and profiles, friends, blacklists, messages, recent contacts, teams and chat rooms.
// The services of NIMClient act on it for the logged-in account (the client of this JVM); the
// app-server stand-in registers accounts here and tests act as other accounts through serviceAs.
// Callbacks and observers run on the main looper; observer registrations survive reset().
package com.netease.nimlib.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.model.Friend;
import com.netease.nimlib.sdk.lifecycle.SdkLifecycleObserver;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.TeamServiceObserver;
import com.netease.nimlib.sdk.team.constant.TeamBeInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamExtensionUpdateModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamUpdateModeEnum;
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.UserServiceObserve;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.netease.nimlib.session.c;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class NimServerStore {
    static final String ONLINE = "online", SYNC = "sync", INIT = "init", RECEIVE = "receive",
            MSG_STATUS = "msgStatus", TEAM = "team", USER = "user", ROOM = "room", CLIENTS = "clients";
    static final int OK = 200, NOT_LOGGED_IN = 1000, NO_PERMISSION = 802, NO_TEAM = 803, NOT_IN_TEAM = 804,
            NOT_FOUND = 404, BAD_TOKEN = 302, BAD_PARAM = 414, BLOCKED = 7101;
    public static final long ROUND_TRIP_MS = 200;

    private static final NimServerStore INSTANCE = new NimServerStore();

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, TeamData> teams = new LinkedHashMap<>();
    final Map<String, Room> rooms = new HashMap<>();
    private final Map<String, List<Observer<?>>> observers = new HashMap<>();
    int teamSeq;

    // The client of this JVM: its context, login, open session and entered rooms (id -> account).
    private Context context;
    boolean initialized;
    volatile String account;
    volatile StatusCode status = StatusCode.UNLOGIN;
    String chattingId;
    SessionTypeEnum chattingType;
    final Map<String, String> enteredRooms = new HashMap<>();

    private NimServerStore() {
    }

    public static NimServerStore get() {
        return INSTANCE;
    }

    // Creates the account or updates its token and profile.
    public synchronized void registerAccount(String accid, String token, String name, String avatar, String mobile) {
        Account a = accounts.get(accid);
        if (a == null) {
            a = new Account(accid);
            accounts.put(accid, a);
        }
        a.token = token;
        a.info.name = name;
        a.info.avatar = avatar;
        a.info.mobile = mobile;
        fire(USER, list(copy(a.info)));
    }

    // The profile's extension, JSON text such as {"grade":"VIP"} (UserUtil.getGradeImage reads it).
    public synchronized void updateExtension(String accid, String extension) {
        Account a = accounts.get(accid);
        if (a == null) return;
        a.info.extension = extension;
        fire(USER, list(copy(a.info)));
    }

    public synchronized void updateProfile(String accid, String name, String avatar) {
        Account a = accounts.get(accid);
        if (a == null) return;
        a.info.name = name;
        a.info.avatar = avatar;
        fire(USER, list(copy(a.info)));
    }

    // Forgets all data and the client's login; the app's observer registrations stay.
    public synchronized void reset() {
        accounts.clear();
        teams.clear();
        rooms.clear();
        teamSeq = 0;
        account = null;
        status = StatusCode.UNLOGIN;
        chattingId = null;
        chattingType = null;
        enteredRooms.clear();
    }

    public void sendAs(String fromAccid, IMMessage msg) {
        serviceAs(fromAccid, MsgService.class).sendMessage(msg, false);
    }

    public void sendChatRoomAs(String fromAccid, ChatRoomMessage msg) {
        serviceAs(fromAccid, ChatRoomService.class).sendMessage(msg, false);
    }

    // Test hook: the receive observers get these incoming messages as one batch, as the SDK hands
    // over what came during a reconnect.
    public void receive(List<IMMessage> batch) {
        fire(RECEIVE, batch);
    }

    // A service acting for accid (null: the logged-in account), e.g. for a test playing another user.
    public <T> T serviceAs(String accid, Class<T> cls) {
        Object service;
        if (cls == MsgService.class || cls == MsgServiceObserve.class) {
            service = new Msgs(this, accid);
        } else if (cls == TeamService.class || cls == TeamServiceObserver.class) {
            service = new Teams(this, accid);
        } else if (cls == FriendService.class || cls == UserService.class || cls == UserServiceObserve.class) {
            service = new Friends(this, accid);
        } else if (cls == ChatRoomService.class || cls == ChatRoomServiceObserver.class) {
            service = new Rooms(this, accid);
        } else if (cls == AuthService.class || cls == AuthServiceObserver.class || cls == SdkLifecycleObserver.class) {
            service = new Auths(this);
        } else {
            throw new IllegalArgumentException("no such service: " + cls);
        }
        return cls.cast(service);
    }

    // NIMClient.init: a non-null loginInfo is logged in at once; if refused, auto-login gives up.
    public void init(Context context, LoginInfo loginInfo, SDKOptions options) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        initialized = true;
        fire(INIT, Boolean.TRUE);
        if (loginInfo != null && login(loginInfo) != OK) {
            status = StatusCode.PWD_ERROR;
            fire(ONLINE, status);
        }
    }

    public StatusCode status() {
        return status;
    }

    int login(LoginInfo info) {
        Account a = info == null ? null : accounts.get(info.getAccount());
        if (a == null || a.token == null || !a.token.equals(info.getToken())) return BAD_TOKEN;
        if (account != null && !account.equals(a.id)) logout();
        account = a.id;
        status = StatusCode.LOGINED;
        // The server's answer takes a round trip: the statuses reach the observers registered when
        // it arrives (TabActivity's among them), unless the client has left the account meanwhile.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!a.id.equals(account)) return;
            deliver(ONLINE, StatusCode.LOGINED);
            deliver(SYNC, LoginSyncStatus.BEGIN_SYNC);
            deliver(SYNC, LoginSyncStatus.SYNC_COMPLETED);
        }, ROUND_TRIP_MS);
        return OK;
    }

    void logout() {
        for (String roomId : new ArrayList<>(enteredRooms.keySet())) {
            new Rooms(this, null).exitChatRoom(roomId);
        }
        account = null;
        chattingId = null;
        status = StatusCode.UNLOGIN;
        fire(ONLINE, status);
    }

    // ---- observers and answers, all on the main looper

    synchronized void observe(String event, Observer<?> observer, boolean register) {
        if (observer == null) return;
        List<Observer<?>> list = observers.get(event);
        if (list == null) observers.put(event, list = new ArrayList<>());
        list.remove(observer);
        if (register) list.add(observer);
    }

    void fire(final String event, final Object value) {
        synchronized (this) {
            List<Observer<?>> list = observers.get(event);
            if (list == null || list.isEmpty()) return;
        }
        post(() -> deliver(event, value));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(String event, Object value) {
        List<Observer<?>> now;
        synchronized (this) {
            now = new ArrayList<>(observers.getOrDefault(event, new ArrayList<>()));
        }
        for (Observer o : now) o.onEvent(value);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static <T> Result<T> result(int code, T value) {
        return new Result<>(code, value);
    }

    static final class Result<T> implements AbortableFuture<T> {
        private final int code;
        private final T value;

        Result(int code, T value) {
            this.code = code;
            this.value = value;
        }

        /**
         * Only onSuccess or onFailed is ever called here, with failures passed as codes; the SDK's
         * RequestCallback also has onException, which this stub never calls.
         */
        @Override
        public void setCallback(final RequestCallback<T> callback) {
            if (callback == null) return;
            post(() -> {
                if (code == OK) {
                    callback.onSuccess(value);
                } else {
                    callback.onFailed(code);
                }
            });
        }
    }

    // ---- helpers shared by the services

    // A deep copy, so what the app holds never aliases what the store keeps.
    @SuppressWarnings("unchecked")
    static <T> T copy(T o) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(o);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static <T> ArrayList<T> list(T item) {
        ArrayList<T> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    String nick(String accid) {
        Account a = accounts.get(accid);
        return a == null ? null : a.info.name;
    }

    File dir(String name) {
        File base = context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        File dir = new File(base, name);
        dir.mkdirs();
        return dir;
    }

    // Copies a file into dir under the message uuid; answers the new file.
    File copyFile(File from, String dir, String name) throws IOException {
        String path = from.getName();
        int dot = path.lastIndexOf('.');
        File to = new File(dir(dir), name + (dot < 0 ? "" : path.substring(dot)));
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    // Uploads a file attachment that has no url yet: its url becomes a copy kept by the store.
    void upload(c m) throws IOException {
        if (!(m.getAttachment() instanceof FileAttachment)) return;
        FileAttachment f = (FileAttachment) m.getAttachment();
        if (f.getUrl() != null || f.getPath() == null) return;
        f.setUrl(copyFile(new File(f.getPath()), "nim_server", m.getUuid()).toURI().toString());
    }

    // Keeps a copy of m for each account in to; receivers get it as In (a P2P copy is filed under
    // the sender), with file attachments still to be downloaded. Team notifications reach every
    // member, the operator too. The client's incoming copies go to its observers.
    void deliver(c m, String from, Collection<String> to) {
        List<IMMessage> mine = new ArrayList<>();
        for (String id : to) {
            Account a = accounts.get(id);
            if (a == null) continue;
            c copy = copy(m);
            boolean in = !id.equals(from) || m.getMsgType() == MsgTypeEnum.notification;
            if (in) {
                copy.setDirect(MsgDirectionEnum.In);
                if (copy.getSessionType() == SessionTypeEnum.P2P) copy.setSessionId(from);
                if (copy.getAttachment() instanceof FileAttachment && !id.equals(from)) {
                    ((FileAttachment) copy.getAttachment()).setPath(null);
                    ((FileAttachment) copy.getAttachment()).setThumbPath(null);
                }
            }
            boolean unread = in && copy.getMsgType() != MsgTypeEnum.notification && copy.getMsgType() != MsgTypeEnum.tip
                    && (copy.getConfig() == null || copy.getConfig().enableUnreadCount)
                    && !(id.equals(account) && Objects.equals(chattingId, copy.getSessionId()) && chattingType == copy.getSessionType());
            a.keep(copy, unread);
            if (in && id.equals(account)) mine.add(copy(copy));
        }
        if (!mine.isEmpty()) fire(RECEIVE, mine);
    }

    // ---- the data

    static final class Account {
        final String id;
        String token;
        final User info;
        final Map<String, FriendEntry> friends = new LinkedHashMap<>();
        final Set<String> black = new LinkedHashSet<>();
        final List<c> msgs = new ArrayList<>();
        final Map<String, Contact> recents = new LinkedHashMap<>();

        Account(String id) {
            this.id = id;
            this.info = new User(id);
        }

        // Stores (or replaces, by uuid) a message and brings its recent contact up to date.
        void keep(c m, boolean unread) {
            int at = find(m);
            if (at < 0) {
                msgs.add(m);
            } else {
                msgs.set(at, m);
            }
            Contact contact = contact(m.getSessionId(), m.getSessionType(), true);
            contact.fromAccount = m.getFromAccount();
            contact.content = m.getContent();
            contact.time = m.getTime();
            if (unread) contact.unreadCount++;
        }

        int find(IMMessage m) {
            for (int i = 0; i < msgs.size(); i++) {
                if (msgs.get(i).isTheSame(m)) return i;
            }
            return -1;
        }

        List<c> session(String id, SessionTypeEnum type) {
            List<c> list = new ArrayList<>();
            for (c m : msgs) {
                if (Objects.equals(m.getSessionId(), id) && m.getSessionType() == type) list.add(m);
            }
            return list;
        }

        Contact contact(String id, SessionTypeEnum type, boolean create) {
            String key = type + "/" + id;
            Contact contact = recents.get(key);
            if (contact == null && create) recents.put(key, contact = new Contact(id, type));
            return contact;
        }
    }

    static final class User implements NimUserInfo {
        final String account;
        String name;
        String avatar;
        String mobile;
        String extension;

        User(String account) {
            this.account = account;
        }

        @Override
        public String getAccount() {
            return account;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAvatar() {
            return avatar;
        }

        @Override
        public String getMobile() {
            return mobile;
        }

        @Override
        public String getExtension() {
            return extension;
        }
    }

    static final class FriendEntry implements Friend {
        final String account;
        String alias;

        FriendEntry(String account) {
            this.account = account;
        }

        @Override
        public String getAccount() {
            return account;
        }

        @Override
        public String getAlias() {
            return alias;
        }
    }

    static final class Contact implements RecentContact, Serializable {
        final String contactId;
        final SessionTypeEnum sessionType;
        String fromAccount;
        String content;
        long time;
        int unreadCount;

        Contact(String contactId, SessionTypeEnum sessionType) {
            this.contactId = contactId;
            this.sessionType = sessionType;
        }

        @Override
        public String getContactId() {
            return contactId;
        }

        @Override
        public String getFromAccount() {
            return fromAccount;
        }

        @Override
        public SessionTypeEnum getSessionType() {
            return sessionType;
        }

        @Override
        public String getContent() {
            return content;
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public int getUnreadCount() {
            return unreadCount;
        }
    }

    // A team; copies made by view() carry the viewer's membership and notify setting.
    static final class TeamData implements Team {
        final String id;
        String name = "";
        String icon = "";
        String announcement;
        TeamTypeEnum type = TeamTypeEnum.Normal;
        VerifyTypeEnum verifyType = VerifyTypeEnum.Apply;
        TeamInviteModeEnum inviteMode = TeamInviteModeEnum.Manager;
        TeamBeInviteModeEnum beInviteMode = TeamBeInviteModeEnum.NeedAuth;
        TeamUpdateModeEnum updateMode = TeamUpdateModeEnum.Manager;
        TeamExtensionUpdateModeEnum extensionUpdateMode = TeamExtensionUpdateModeEnum.Manager;
        boolean myTeam;
        TeamMessageNotifyTypeEnum messageNotifyType = TeamMessageNotifyTypeEnum.All;
        // Everyone who ever joined, in joining order; those who left are no longer inTeam.
        transient Map<String, Member> members = new LinkedHashMap<>();

        TeamData(String id) {
            this.id = id;
        }

        Team view(String viewer) {
            TeamData t = copy(this);
            Member m = members.get(viewer);
            t.myTeam = m != null && m.inTeam;
            t.messageNotifyType = m != null ? m.notifyType : TeamMessageNotifyTypeEnum.All;
            return t;
        }

        Member member(String accid) {
            Member m = members.get(accid);
            return m != null && m.inTeam ? m : null;
        }

        void join(String accid, TeamMemberType type) {
            Member m = new Member(id, accid);
            m.type = type;
            members.put(accid, m);
        }

        List<String> active() {
            List<String> list = new ArrayList<>();
            for (Member m : members.values()) {
                if (m.inTeam) list.add(m.account);
            }
            return list;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getIcon() {
            return icon;
        }

        @Override
        public TeamTypeEnum getType() {
            return type;
        }

        @Override
        public VerifyTypeEnum getVerifyType() {
            return verifyType;
        }

        @Override
        public TeamInviteModeEnum getTeamInviteMode() {
            return inviteMode;
        }

        @Override
        public TeamBeInviteModeEnum getTeamBeInviteMode() {
            return beInviteMode;
        }

        @Override
        public TeamUpdateModeEnum getTeamUpdateMode() {
            return updateMode;
        }

        @Override
        public TeamExtensionUpdateModeEnum getTeamExtensionUpdateMode() {
            return extensionUpdateMode;
        }

        @Override
        public String getAnnouncement() {
            return announcement;
        }

        @Override
        public boolean isMyTeam() {
            return myTeam;
        }

        @Override
        public TeamMessageNotifyTypeEnum getMessageNotifyType() {
            return messageNotifyType;
        }
    }

    static final class Member implements TeamMember {
        final String teamId;
        final String account;
        TeamMemberType type = TeamMemberType.Normal;
        String teamNick;
        boolean inTeam = true;
        TeamMessageNotifyTypeEnum notifyType = TeamMessageNotifyTypeEnum.All;

        Member(String teamId, String account) {
            this.teamId = teamId;
            this.account = account;
        }

        @Override
        public String getAccount() {
            return account;
        }

        @Override
        public TeamMemberType getType() {
            return type;
        }

        @Override
        public String getTeamNick() {
            return teamNick;
        }

        @Override
        public boolean isInTeam() {
            return inTeam;
        }
    }

    static final class Room {
        final String id;
        final Set<String> members = new LinkedHashSet<>();
        final List<c> msgs = new ArrayList<>();

        Room(String id) {
            this.id = id;
        }
    }

    static <T> List<T> copies(Collection<? extends T> items) {
        List<T> list = new ArrayList<>();
        for (T item : items) list.add(copy(item));
        return list;
    }
}
