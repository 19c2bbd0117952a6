// Stand-in for the NetEase IM SDK (com.netease.nimlib): process helpers.
package com.netease.nimlib.sdk.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public final class NIMUtil {
    private NIMUtil() {
    }

    // The main process is the one named after the package; an unknown name counts as main.
    public static boolean isMainProcess(Context context) {
        String name = Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (name == null && am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) name = info.processName;
            }
        }
        return name == null || name.equals(context.getPackageName());
    }
}
