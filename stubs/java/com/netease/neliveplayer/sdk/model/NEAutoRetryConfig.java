// Stand-in for NetEase live player's auto-retry config (NimPlayerFragment).
package com.netease.neliveplayer.sdk.model;

public class NEAutoRetryConfig {
    // Retries after an error; a negative count retries without end.
    public int count;
    public long delayDefault;
    public OnRetryListener retryListener;

    public interface OnRetryListener {
        void onRetry(int what, int extra);
    }
}
