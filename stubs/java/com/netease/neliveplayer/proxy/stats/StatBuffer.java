// Stand-in for NetEase live player's statistics buffer, filled by StatisticsManager.java.
package com.netease.neliveplayer.proxy.stats;

import java.util.ArrayList;

public class StatBuffer {
    public final int capacity;
    public int count;
    public final long[] times;
    public final int[] recvKbps;
    public final int[] recvFps;
    public final int[] decodeFps;
    public final int[] playFps;
    public final int[] audioKbps;
    public final int[] blockCount;
    public final int[] flushBuffer;
    public final int[] bsContent;
    public final long[] decodeTime;
    public final long[] ptsDiff;
    public final long[] displayTimeDiff;
    public final long[] timeDelay;
    public final long[] videoCacheDuration;
    public final long[] videoCacheBytes;
    public final long[] videoCachePackets;
    public final long[] audioCacheDuration;
    public final long[] audioCacheBytes;
    public final long[] audioCachePackets;
    public final float[] avPtsDiff;
    public final String[] resolutions;
    public final ArrayList<String> blockDurations = new ArrayList<>();

    public StatBuffer(int capacity) {
        this.capacity = capacity;
        times = new long[capacity];
        recvKbps = new int[capacity];
        recvFps = new int[capacity];
        decodeFps = new int[capacity];
        playFps = new int[capacity];
        audioKbps = new int[capacity];
        blockCount = new int[capacity];
        flushBuffer = new int[capacity];
        bsContent = new int[capacity];
        decodeTime = new long[capacity];
        ptsDiff = new long[capacity];
        displayTimeDiff = new long[capacity];
        timeDelay = new long[capacity];
        videoCacheDuration = new long[capacity];
        videoCacheBytes = new long[capacity];
        videoCachePackets = new long[capacity];
        audioCacheDuration = new long[capacity];
        audioCacheBytes = new long[capacity];
        audioCachePackets = new long[capacity];
        avPtsDiff = new float[capacity];
        resolutions = new String[capacity];
    }
}
