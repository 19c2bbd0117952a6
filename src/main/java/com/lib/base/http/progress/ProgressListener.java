package com.lib.base.http.progress;

/**
 * Called on the network thread. total is the body's content length, -1 when unknown.
 */
public interface ProgressListener {
    /**
     * progress is bytes so far; done marks the end of the body.
     */
    void onProgress(long progress, long total, boolean done);
}
