/*
 * Opens a full-screen image preview through GPreviewBuilder, building one PreViewInfo per url that
 * holds the screen rectangle of its thumbnail, so the preview can animate from and back to it.
 * GPreviewLoader is the IZoomMediaLoader that loads still images and GIFs with Glide, resolves
 * paths through Http.baseAppUrl and reports each outcome to the library's MySimpleTarget.
 * PreViewInfo is Parcelable so that the list can be handed to PreviewActivity.
 */
package com.jalnoza.doujin.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.lib.base.http.Http
import com.previewlibrary.GPreviewBuilder
import com.previewlibrary.enitity.IThumbViewInfo
import com.previewlibrary.loader.IZoomMediaLoader
import com.previewlibrary.loader.MySimpleTarget
import com.jalnoza.doujin.R
import com.jalnoza.doujin.modules.comm.PreviewActivity

public object GPreviewUtil {

    /**
     * Single-image form: wraps the view and url in one-element lists and opens at index 0.
     */
    public fun showImage(activity: Activity?, view: View, url: String) {
        showImage(activity, listOf(view), listOf(url), 0)
    }


    /**
     * @param viewList 注意，此集合list必须
     * 1.需要与urlList顺序对应，
     * 2.且长度相同
     * 3.如果某个view为null，则退出动画将会以中心缩放消失；
     * @param urlList 图片url集合列表
     */
    public fun showImage(activity: Activity?, viewList: List<View?>, urlList: List<String>, index: Int) {
        // Views are matched to urls by position, so mismatched sizes open nothing at all.
        if (viewList.size != urlList.size) {
            return
        }

        val list = ArrayList<PreViewInfo>()

        var item: View?
        var url: String
        // This loop variable shadows the index parameter; the parameter is only used after the
        // loop to pick the start page.
        for (index in urlList.indices) {
            url = urlList[index]
            item = viewList[index]

            val info = PreViewInfo(url)

            if (item != null) {

                val bounds = Rect()
                // Only the visible part of the view is measured, in window coordinates, and it is
                // then moved down by the status bar height.
                item.getGlobalVisibleRect(bounds)

                val top = BarUtils.getStatusBarHeight()
                bounds.top += top
                bounds.bottom += top
                info.setBounds(bounds)
            } else {
                val w = ScreenUtils.getAppScreenWidth()
                val h = ScreenUtils.getAppScreenHeight()
                // A null view gets a zero-size rect at the screen centre; e.g. on a 1080×1920
                // screen this is Rect(540, 960, 540, 960).
                info.setBounds(Rect(w/2, h/2, w/2, h/2))
            }

            list.add(info)
        }

        if (list.size > 0) {
            // An index past the end is clamped to the last item; e.g. index 5 with 3 urls opens
            // item 2. A negative index passes through unchanged.
            val ensureIndex = if (index >= list.size) list.size - 1 else index
            // A null activity throws here whenever at least one url was given.
            GPreviewBuilder.from(activity!!)
                .setData(list)
                .setCurrentIndex(ensureIndex)
                .setSingleShowType(false)
                .setSingleFling(true)
                .setIsScale(true)
                .setType(GPreviewBuilder.IndicatorType.Number)
                .to(
                    PreviewActivity::class.java
                )
                .start()
        }
    }


    /**
     * Each request is tied to the given fragment through Glide.with, so loading follows that
     * fragment's lifecycle.
     */
    class GPreviewLoader : IZoomMediaLoader {
        override fun displayImage(context: Fragment, path: String, imageView: ImageView, simpleTarget: MySimpleTarget) {
            Glide.with(context).asBitmap().load(Http.baseAppUrl(path))
                .error(R.drawable.me_photo_default)
                .listener(object: RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide still show the error drawable; the library is
                        // told only that loading failed.
                        simpleTarget.onLoadFailed(null)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false leaves Glide to set the bitmap into imageView; this only
                        // signals the library that loading finished.
                        simpleTarget.onResourceReady()
                        return false
                    }
                })
                .into(imageView)
        }

        override fun displayGifImage(context: Fragment, path: String, imageView: ImageView, simpleTarget: MySimpleTarget) {
            // Decoded GIF data is cached on disk, and dontAnimate turns off Glide's transition
            // when the GIF appears.
            Glide.with(context).asGif()
                .load(Http.baseAppUrl(path))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE) //缓存当前资源
                .error(R.drawable.me_photo_default)
                .dontAnimate()
                .listener(object : RequestListener<GifDrawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<GifDrawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        simpleTarget.onLoadFailed(null)
                        return false
                    }

                    override fun onResourceReady(
                        resource: GifDrawable?,
                        model: Any?,
                        target: Target<GifDrawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        simpleTarget.onResourceReady()
                        return false
                    }

                }).into(imageView)
        }

        /**
         * Pauses this fragment's Glide requests.
         */
        override fun onStop(context: Fragment) {
            Glide.with(context)
                .onStop()
        }

        override fun clearMemory(context: Context) {
            Glide.get(context)
                .clearMemory()
        }


    }
    /**
     * getBounds throws unless setBounds has been called first; showImage sets bounds on every
     * entry it builds.
     */
    class PreViewInfo : IThumbViewInfo {
        private var mUrl: String
        private var mBounds: Rect? = null

        constructor(url: String) {
            mUrl = url
        }

        override fun getUrl(): String {
            return mUrl
        }

        /**
         * Always null: each entry carries only an image url.
         */
        override fun getVideoUrl(): String? {
            return null
        }

        fun setUrl(url: String) {
            mUrl = url
        }

        override fun getBounds(): Rect {
            return mBounds!!
        }

        fun setBounds(bounds: Rect?) {
            mBounds = bounds
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes the url and then the bounds; the Parcel constructor reads them back in that same
         * order, so the two must change together.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(mUrl)
            dest.writeParcelable(mBounds, 0)
        }

        protected constructor(parcel: Parcel) {
            mUrl = parcel.readString()!!
            mBounds = parcel.readParcelable<Rect>(Rect::class.java.classLoader)
        }

        /**
         * A companion named CREATOR puts a static CREATOR field on the class, which is where
         * Parcelable looks for its factory.
         */
        companion object CREATOR : Parcelable.Creator<PreViewInfo> {
            override fun createFromParcel(source: Parcel): PreViewInfo {
                return PreViewInfo(source)
            }
            override fun newArray(size: Int): Array<PreViewInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
