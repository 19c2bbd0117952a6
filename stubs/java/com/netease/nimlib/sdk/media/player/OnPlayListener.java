// Stand-in for the NetEase IM SDK (com.netease.nimlib): playback events of AudioPlayer, on the main
// thread.
package com.netease.nimlib.sdk.media.player;

public interface OnPlayListener {
    void onPrepared();

    void onCompletion();

    void onInterrupt();

    void onError(String error);

    void onPlaying(long curPosition);
}
