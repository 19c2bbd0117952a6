// Stand-in for the NetEase IM SDK (com.netease.nimlib): the status-bar notification settings.
package com.netease.nimlib.sdk;

import java.io.Serializable;

public class StatusBarNotificationConfig implements Serializable {
    public int ledARGB = -1;
    public NotificationFoldStyle notificationFoldStyle;
    public String customTitleWhenTeamNameEmpty;
    public String notificationSound;
    public boolean showBadge = true;
}
