// Stand-in for NetEase live player's device info, read by StatisticsManager.java. Without a context it
// knows only an id made once per process; network and ISP are unknown, location and address absent.
package com.netease.neliveplayer.proxy.device;

import android.location.Location;

import java.util.UUID;

public class DeviceInfo {
    private static final DeviceInfo INSTANCE = new DeviceInfo();
    private final String deviceId = UUID.randomUUID().toString();

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getNetwork() {
        return "unknown";
    }

    public String getIsp() {
        return "unknown";
    }

    public Location getLocation() {
        return null;
    }

    public String getAddress() {
        return null;
    }
}
