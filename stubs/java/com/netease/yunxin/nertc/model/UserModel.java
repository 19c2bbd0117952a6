// Stand-in for the NERTC call kit's callee model (MsgChatFragment call buttons).
package com.netease.yunxin.nertc.model;

import java.io.Serializable;

public class UserModel implements Serializable {
    public String imAccid;
    public String nickname;
    public String avatar;
}
