// Stand-in for the ZoomPreviewPicture library's preview item, implemented by GPreviewUtil.PreViewInfo.
package com.previewlibrary.enitity;

import android.graphics.Rect;
import android.os.Parcelable;

public interface IThumbViewInfo extends Parcelable {
    String getUrl();

    Rect getBounds();

    String getVideoUrl();
}
