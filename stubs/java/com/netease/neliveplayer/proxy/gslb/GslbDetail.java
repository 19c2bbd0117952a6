// Stand-in for NetEase live player's GSLB request details, read by StatisticsManager.java.
package com.netease.neliveplayer.proxy.gslb;

public class GslbDetail {
    public String requestId;
    public long userRequest;
    public long httpStart;
    public long httpEnd;
    public boolean localSortEnable;
    public long localSortEnd;
    public int httpStatusCode;
    public int errorCode;
    public boolean resultDiffFromServer;
}
