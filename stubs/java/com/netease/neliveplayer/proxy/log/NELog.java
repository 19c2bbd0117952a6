// Stand-in for NetEase live player's logger, used by StatisticsManager.java; writes to android.util.Log.
package com.netease.neliveplayer.proxy.log;

import android.util.Log;

public class NELog {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
