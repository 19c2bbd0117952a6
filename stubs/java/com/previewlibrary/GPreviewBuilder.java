// Stand-in for the ZoomPreviewPicture library's builder (GPreviewUtil.showImage): packs the items and
// options into an intent for a GPreviewActivity.
package com.previewlibrary;

import android.app.Activity;
import android.content.Intent;

import com.previewlibrary.enitity.IThumbViewInfo;

import java.util.ArrayList;
import java.util.List;

public class GPreviewBuilder {
    private final Activity activity;
    private final Intent intent;

    /**
     * Only Number here; the library also has a Dot type.
     */
    public enum IndicatorType {
        Number
    }

    private GPreviewBuilder(Activity activity) {
        this.activity = activity;
        intent = new Intent(activity, GPreviewActivity.class);
    }

    public static GPreviewBuilder from(Activity activity) {
        return new GPreviewBuilder(activity);
    }

    public <T extends IThumbViewInfo> GPreviewBuilder setData(List<T> list) {
        intent.putParcelableArrayListExtra(GPreviewActivity.KEY_DATA, new ArrayList<IThumbViewInfo>(list));
        return this;
    }

    public GPreviewBuilder setCurrentIndex(int index) {
        intent.putExtra(GPreviewActivity.KEY_INDEX, index);
        return this;
    }

    public GPreviewBuilder setSingleShowType(boolean single) {
        intent.putExtra(GPreviewActivity.KEY_SINGLE_SHOW, single);
        return this;
    }

    public GPreviewBuilder setSingleFling(boolean fling) {
        intent.putExtra(GPreviewActivity.KEY_FLING, fling);
        return this;
    }

    public GPreviewBuilder setIsScale(boolean scale) {
        intent.putExtra(GPreviewActivity.KEY_SCALE, scale);
        return this;
    }

    public GPreviewBuilder setType(IndicatorType type) {
        intent.putExtra(GPreviewActivity.KEY_TYPE, type);
        return this;
    }

    public GPreviewBuilder to(Class<? extends GPreviewActivity> cls) {
        intent.setClass(activity, cls);
        return this;
    }

    public void start() {
        // Keeps the default window animation, while the library's start also calls
        // overridePendingTransition(0, 0).
        activity.startActivity(intent);
    }
}
