// Stand-in for NetEase live player's GSLB server entry, read by StatisticsManager.java.
package com.netease.neliveplayer.proxy.gslb;

public class NEGslbServerModel {
    public int priority;
    public long useTime;
    public String url;
    public String cdnType;
}
