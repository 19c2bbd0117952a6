// Stand-in for the NERTC call kit's UI service, implemented by the app (ConfigIM.configG2).
package com.netease.yunxin.nertc.nertcvideocall.model;

import android.app.Activity;

public interface UIService {
    Class<? extends Activity> getOneToOneAudioChat();

    Class<? extends Activity> getOneToOneVideoChat();

    Class<? extends Activity> getGroupVideoChat();

    int getNotificationIcon();

    int getNotificationSmallIcon();
}
