// Stand-in for the NERTC call kit's user-info callback; the app only hands ProfileManager over as one.
package com.netease.yunxin.nertc.nertcvideocall.model;

public interface UserInfoInitCallBack {
}
