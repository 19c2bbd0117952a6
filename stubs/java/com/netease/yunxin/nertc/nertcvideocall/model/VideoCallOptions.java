// Stand-in for the NERTC call kit's setup options (ConfigIM.configG2).
package com.netease.yunxin.nertc.nertcvideocall.model;

import com.netease.lava.nertc.sdk.NERtcOption;

public class VideoCallOptions {
    private final NERtcOption rtcOption;
    private final UIService uiService;
    private final UserInfoInitCallBack userInfoInitCallBack;

    public VideoCallOptions(NERtcOption rtcOption, UIService uiService, UserInfoInitCallBack userInfoInitCallBack) {
        this.rtcOption = rtcOption;
        this.uiService = uiService;
        this.userInfoInitCallBack = userInfoInitCallBack;
    }
}
