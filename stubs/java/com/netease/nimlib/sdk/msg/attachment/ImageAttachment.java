// Stand-in for the NetEase IM SDK (com.netease.nimlib): a picture with its size; the thumbnail is
// the picture itself.
package com.netease.nimlib.sdk.msg.attachment;

public class ImageAttachment extends FileAttachment {
    private final int width;
    private final int height;

    public ImageAttachment(String path, int width, int height) {
        super(path);
        this.width = width;
        this.height = height;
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

    public String getThumbUrl() {
        return getUrl();
    }
}
