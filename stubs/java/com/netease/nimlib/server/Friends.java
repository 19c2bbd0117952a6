// Stand-in for the NetEase IM SDK (com.netease.nimlib): FriendService, UserService and
// UserServiceObserve for one account (the logged-in one unless another is named), answered by
// NimServerStore.
package com.netease.nimlib.server;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.constant.FriendFieldEnum;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.netease.nimlib.sdk.friend.model.Friend;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.UserServiceObserve;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Friends implements FriendService, UserService, UserServiceObserve {
    private final NimServerStore s;
    private final String as;

    Friends(NimServerStore s, String as) {
        this.s = s;
        this.as = as;
    }

    private NimServerStore.Account account() {
        String me = as != null ? as : s.account;
        return me == null ? null : s.accounts.get(me);
    }

    private static InvocationFuture<Void> answer(int code) {
        return NimServerStore.result(code, null);
    }

    @Override
    public List<Friend> getFriends() {
        NimServerStore.Account a = account();
        return a == null ? new ArrayList<Friend>() : NimServerStore.<Friend>copies(a.friends.values());
    }

    @Override
    public List<String> getBlackList() {
        NimServerStore.Account a = account();
        return a == null ? new ArrayList<String>() : new ArrayList<>(a.black);
    }

    @Override
    public boolean isMyFriend(String account) {
        NimServerStore.Account a = account();
        return a != null && a.friends.containsKey(account);
    }

    @Override
    public Friend getFriendByAccount(String account) {
        NimServerStore.Account a = account();
        Friend f = a == null ? null : a.friends.get(account);
        return f == null ? null : NimServerStore.copy(f);
    }

    @Override
    public boolean isInBlackList(String account) {
        NimServerStore.Account a = account();
        return a != null && a.black.contains(account);
    }

    /**
     * Unlike the SDK, which adds directly only for a direct-add verify type and otherwise sends a
     * request the other side must accept, this stub makes the two accounts friends of each other
     * at once, whatever verify type data carries.
     */
    @Override
    public InvocationFuture<Void> addFriend(AddFriendData data) {
        NimServerStore.Account a = account();
        NimServerStore.Account other = s.accounts.get(data.getAccount());
        if (a == null) return answer(NimServerStore.NOT_LOGGED_IN);
        if (other == null || other == a) return answer(NimServerStore.NOT_FOUND);
        if (!a.friends.containsKey(other.id)) a.friends.put(other.id, new NimServerStore.FriendEntry(other.id));
        if (!other.friends.containsKey(a.id)) other.friends.put(a.id, new NimServerStore.FriendEntry(a.id));
        return answer(NimServerStore.OK);
    }

    @Override
    public InvocationFuture<Void> deleteFriend(String account, boolean deleteAlias) {
        NimServerStore.Account a = account();
        if (a == null) return answer(NimServerStore.NOT_LOGGED_IN);
        if (a.friends.remove(account) == null) return answer(NimServerStore.NOT_FOUND);
        NimServerStore.Account other = s.accounts.get(account);
        if (other != null) other.friends.remove(a.id);
        return answer(NimServerStore.OK);
    }

    /**
     * Only the ALIAS entry of fields is read here; other FriendFieldEnum entries such as EXTENSION
     * are ignored, where the SDK updates each field it is given.
     */
    @Override
    public InvocationFuture<Void> updateFriendFields(String account, Map<FriendFieldEnum, Object> fields) {
        NimServerStore.Account a = account();
        NimServerStore.FriendEntry f = a == null ? null : a.friends.get(account);
        if (f == null) return answer(NimServerStore.NOT_FOUND);
        if (fields.containsKey(FriendFieldEnum.ALIAS)) f.alias = (String) fields.get(FriendFieldEnum.ALIAS);
        return answer(NimServerStore.OK);
    }

    @Override
    public InvocationFuture<Void> addToBlackList(String account) {
        NimServerStore.Account a = account();
        if (a == null) return answer(NimServerStore.NOT_LOGGED_IN);
        if (!s.accounts.containsKey(account)) return answer(NimServerStore.NOT_FOUND);
        a.black.add(account);
        return answer(NimServerStore.OK);
    }

    @Override
    public InvocationFuture<Void> removeFromBlackList(String account) {
        NimServerStore.Account a = account();
        if (a == null) return answer(NimServerStore.NOT_LOGGED_IN);
        a.black.remove(account);
        return answer(NimServerStore.OK);
    }

    @Override
    public NimUserInfo getUserInfo(String account) {
        NimServerStore.Account a = account == null ? null : s.accounts.get(account);
        return a == null ? null : NimServerStore.copy(a.info);
    }

    // Answers the profiles of the accounts that exist.
    @Override
    public InvocationFuture<List<NimUserInfo>> fetchUserInfo(List<String> accounts) {
        List<NimUserInfo> list = new ArrayList<>();
        for (String account : accounts) {
            NimUserInfo info = getUserInfo(account);
            if (info != null) list.add(info);
        }
        return NimServerStore.result(NimServerStore.OK, list);
    }

    @Override
    public void observeUserInfoUpdate(Observer<List<NimUserInfo>> observer, boolean register) {
        s.observe(NimServerStore.USER, observer, register);
    }
}
