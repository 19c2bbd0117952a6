// Stand-in for the NetEase IM SDK (com.netease.nimlib): a video with its size and duration in ms.
package com.netease.nimlib.sdk.msg.attachment;

public class VideoAttachment extends FileAttachment {
    private final long duration;
    private final int width;
    private final int height;

    public VideoAttachment(String path, long duration, int width, int height) {
        super(path);
        this.duration = duration;
        this.width = width;
        this.height = height;
    }

    public long getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getThumbPath() {
        return thumbPath;
    }
}
