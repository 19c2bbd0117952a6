// Stand-in for the ZoomPreviewPicture library's load target, told by the app's loader (GPreviewUtil)
// when an image is shown or failed.
package com.previewlibrary.loader;

import android.graphics.drawable.Drawable;

public interface MySimpleTarget {
    void onResourceReady();

    void onLoadFailed(Drawable errorDrawable);
}
