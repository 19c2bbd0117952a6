// Stand-in for the NERTC call kit's profile manager, handed to VideoCallOptions (ConfigIM.configG2).
package com.netease.yunxin.nertc.model;

import com.netease.yunxin.nertc.nertcvideocall.model.UserInfoInitCallBack;

public class ProfileManager implements UserInfoInitCallBack {
    private static final ProfileManager INSTANCE = new ProfileManager();

    public static ProfileManager getInstance() {
        return INSTANCE;
    }
}
