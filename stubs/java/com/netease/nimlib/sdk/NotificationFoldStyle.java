// Stand-in for the NetEase IM SDK (com.netease.nimlib): how status-bar notifications are grouped.
package com.netease.nimlib.sdk;

public enum NotificationFoldStyle {
    CONTACT
}
