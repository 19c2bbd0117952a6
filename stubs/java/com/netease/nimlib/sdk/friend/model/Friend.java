// Stand-in for the NetEase IM SDK (com.netease.nimlib): a friend with the alias given by the
// logged-in account.
package com.netease.nimlib.sdk.friend.model;

import java.io.Serializable;

public interface Friend extends Serializable {
    String getAccount();

    String getAlias();
}
