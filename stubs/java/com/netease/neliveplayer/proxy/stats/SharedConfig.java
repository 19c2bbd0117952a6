// Stand-in for NetEase live player's statistics settings, read by StatisticsManager.java. No upload
// url is set by default.
package com.netease.neliveplayer.proxy.stats;

public class SharedConfig {
    public int bufferSize = 10;
    public boolean globalDisabled;
    public String uploadUrl;
    public String thirdUserId;
    public UploadListener uploadListener;

    public interface UploadListener {
        void onDataUpload(String url, String data);
    }
}
