// Stand-in for the NetEase IM SDK (com.netease.nimlib): the options handed to NIMClient.init.
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.uinfo.UserInfoProvider;

public class SDKOptions {
    public String appKey;
    public boolean checkManifestConfig = true;
    public StatusBarNotificationConfig statusBarNotificationConfig;
    public UserInfoProvider userInfoProvider;
}
