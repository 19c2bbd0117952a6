// Stand-in for NetEase live player's GSLB result, read by StatisticsManager.java.
package com.netease.neliveplayer.proxy.gslb;

import java.util.ArrayList;
import java.util.List;

public class GslbResult {
    public GslbDetail detail;
    public ServerList serverList;

    public static class ServerList {
        public boolean enabled;
        public List<NEGslbServerModel> servers = new ArrayList<>();
    }
}
