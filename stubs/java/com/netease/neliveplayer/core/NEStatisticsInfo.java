// Stand-in for NetEase live player's playback sample, read by StatisticsManager.java.
package com.netease.neliveplayer.core;

import java.util.ArrayList;

/**
 * Nothing here sets these fields, and getBlockDuration hands back one shared, initially empty
 * list.
 */
public class NEStatisticsInfo {
    public int videoReceiveBitRate;
    public int videoReceiveFrameRate;
    public int videoDecodeFrameRate;
    public int videoPlayFrameRate;
    public int audioReceiveBitrate;
    public int blockCount;
    public int flushBuffer;
    public int bsContent;
    public long decodeTime;
    public long ptsDiff;
    public long displayTimeDiff;
    public long timeDelay;
    public long videoCacheDuration;
    public long videoCacheBytes;
    public long videoCachePackets;
    public long audioCacheDuration;
    public long audioCacheBytes;
    public long audioCachePackets;
    public float avPtsDiff;
    public int videoWidth;
    public int videoHeight;
    private final ArrayList<Long> blockDuration = new ArrayList<>();

    public ArrayList<Long> getBlockDuration() {
        return blockDuration;
    }
}
