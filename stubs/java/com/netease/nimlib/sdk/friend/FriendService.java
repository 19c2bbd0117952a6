// Stand-in for the NetEase IM SDK (com.netease.nimlib): friends and blacklist of the logged-in
// account.
package com.netease.nimlib.sdk.friend;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.friend.constant.FriendFieldEnum;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.netease.nimlib.sdk.friend.model.Friend;

import java.util.List;
import java.util.Map;

public interface FriendService {
    List<Friend> getFriends();

    List<String> getBlackList();

    boolean isMyFriend(String account);

    Friend getFriendByAccount(String account);

    boolean isInBlackList(String account);

    // DIRECT_ADD makes both accounts friends of each other; deleteFriend undoes both sides.
    InvocationFuture<Void> addFriend(AddFriendData data);

    InvocationFuture<Void> deleteFriend(String account, boolean deleteAlias);

    InvocationFuture<Void> updateFriendFields(String account, Map<FriendFieldEnum, Object> fields);

    InvocationFuture<Void> addToBlackList(String account);

    InvocationFuture<Void> removeFromBlackList(String account);
}
