// Stand-in for NetEase live player's play-session info, read by StatisticsManager.java.
package com.netease.neliveplayer;

/**
 * Nothing in this stub fills these fields, so each stays 0, null or false unless a caller assigns
 * it.
 */
public class PlayerInfo {
    public int width;
    public int height;
    public String sessionId;
    public String sdkVersion;
    public String origPullUrl;
    public String pullUrl;
    public String cdnType;
    public long createTime;
    public boolean hardware;
    public long firstScreenTime;
    public long gslbDuration;
    public long netConnectDuration;
    public long parseStreamDuration;
    public long receiveFirstPktDuration;
    public long firstPicRenderDuration;
    public int connectStats;
    public int playFinishReason;
}
