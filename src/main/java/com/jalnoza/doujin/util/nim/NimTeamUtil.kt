/*
 * Builds a grid avatar for a group from up to nine image URLs joined by '、', and joins names with
 * the same separator. getTeamIcon first checks a disk cache keyed by the MD5 of the whole URL
 * string. On a miss it starts one Glide load per URL and collects the results by index in a map
 * shared by the load callbacks. Once every load has finished, whether it succeeded or failed, it
 * hands the ordered list to mergeImage. mergeImage draws the grid with appendImages on a new
 * thread, writes it to the cache file and reports the file on the UI thread. getNineRectF supplies
 * the cell rectangles for layouts of five to nine images.
 */
package com.jalnoza.doujin.util.nim

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.TextUtils

import com.blankj.utilcode.util.EncryptUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.lib.base.app.BaseApplication
import com.lib.base.util.FileUtil
import com.lib.base.util.TaskUtil
import com.jalnoza.doujin.R

import java.io.File

object NimTeamUtil {

    fun getTeamIcon(icons: String?, callback: NimCallback<File>) {
        // An empty or null string gives a null result without touching the cache.
        if (TextUtils.isEmpty(icons)) {
            callback.onResult(null)
            return
        }
        // The key hashes the full joined string, so the same URLs in another order make a
        // different cache file.
        val name = EncryptUtils.encryptMD5ToString(icons) + "_v1"
        val cacheImage = FileUtil.cacheImageFile(name, false)
        // A cache hit calls back at once on the caller's thread; a miss calls back later through
        // mergeImage.
        if (cacheImage.exists()) {
            callback.onResult(cacheImage)
        } else {
            val array = (icons!!.split("、"))
            val map = linkedMapOf<Int, Bitmap?>()
            // Only the first nine URLs are loaded, which matches the largest layout appendImages
            // draws; for example, twelve URLs give count 9.
            val count = array.size.coerceAtMost(9)
            for (i in 0 until count) {
                // Each image is centre-cropped to a 50x50 bitmap. Glide delivers both callbacks on
                // the main thread, so the map is filled from one thread.
                Glide.with(BaseApplication.getInstance())
                        .asBitmap()
                        .centerCrop()
                        .load(array[i])
                        .into(object : SimpleTarget<Bitmap>(50, 50) {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                onBitmap(resource)
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                // A failed load still records a null entry, so the map can reach
                                // count and the merge still runs; appendImages draws a default
                                // picture in that slot.
                                onBitmap(null)
                            }

                            private fun onBitmap(bitmap: Bitmap?) {
                                // Keys are the URL index, so loads that finish out of order still
                                // land in their own slots.
                                map[i] = bitmap
                                // The size reaches count only after the last load reports. For
                                // example, with three URLs finishing in the order 2, 0, 1, the
                                // merge starts on index 1's callback.
                                if (map.size == count) {
                                    val result = arrayListOf<Bitmap?>()
                                    // Rebuilding the list by key puts the bitmaps back into URL
                                    // order, and that order decides each bitmap's cell in the
                                    // grid.
                                    for (j in 0 until count) {
                                        result.add(j, map[j])
                                    }
                                    mergeImage(result, cacheImage, callback)
                                }
                            }
                        })
            }
        }
    }

    private fun mergeImage(bitmaps: List<Bitmap?>, cacheImage: File, callback: NimCallback<File>) {
        // Drawing and writing the file happen off the main thread. The callback is posted to the
        // UI thread only after the file is written, so the receiver can read it.
        Thread {
            val bitmap = appendImages(bitmaps)
            FileUtil.bitmapToFile(bitmap, cacheImage)
            TaskUtil.runOnUI { callback.onResult(cacheImage) }
        }.start()
    }

    /**
     * 用顿号拼接非空名称，超过 maxLength 时截断
     */
    fun appendNames(names: List<String>, maxLength: Int): String {
        val builder = StringBuilder()
        for (s in names) {
            if (TextUtils.isEmpty(s)) {
                continue
            }
            builder.append(s).append("、")
        }
        // Drops the separator added after the last name. If there are no non-empty names, the
        // builder stays empty and the result is an empty string.
        if (builder.isNotEmpty()) {
            builder.deleteCharAt(builder.length - 1)
        }
        // A maxLength of zero or less turns off cutting; for example, names ["A", "", "B"] with
        // maxLength 2 give "A、B", cut to "A、".
        return if (maxLength > 0 && builder.length > maxLength) {
            builder.substring(0, maxLength)
        } else {
            builder.toString()
        }
    }

    /**
     * 合并成九宫格群头像
     */
    fun appendImages(bitmaps: List<Bitmap?>): Bitmap {
        // The canvas is 108 pixels square: the 100-pixel layout space plus a 4-pixel margin on
        // each side, made by the shift below.
        val canvasWidth = 100 + 2 * 4.0f
        val tmpBitmap = Bitmap.createBitmap(canvasWidth.toInt(), canvasWidth.toInt(), Bitmap.Config.ARGB_8888)
        val tmpCanvas = Canvas(tmpBitmap)

        // 背景
        tmpCanvas.drawColor(Color.parseColor("#dbdfe0"))

        // 依圖片數量按比例計算座標位置
        val borderWidth = 2.0f
        // Cells are computed in 100x100 coordinates. rectF is reset on each pass, so for a list
        // longer than nine it stays null and nothing is drawn.
        var rectF: RectF?
        for (i in bitmaps.indices) {
            val bitmap = bitmaps[i]
            rectF = null
            when {
                // One image gets a 50x50 cell at the centre, inset by the 2-pixel border: (27, 27,
                // 73, 73) before the shift.
                bitmaps.size == 1 -> {
                    val point = 100 / 2.0f
                    rectF = RectF(point - 25 + borderWidth, point - 25 + borderWidth, point + 25 - borderWidth, point + 25 - borderWidth)
                }
                // Two images sit side by side, each half the width, and span 25 to 75 vertically,
                // each inset by the border.
                bitmaps.size == 2 -> {
                    rectF = if (i == 0) {
                        RectF(0 + borderWidth, 100 / 2.0f - 25 + borderWidth, 100 / 2.0f - borderWidth, 100 / 2.0f + 25 - borderWidth)
                    } else {
                        RectF(100 / 2.0f + borderWidth, 100 / 2.0f - 25 + borderWidth, 100.toFloat() - borderWidth, 100 / 2.0f + 25 - borderWidth)
                    }
                }
                // Three images: one centred in the top half and two filling the bottom half.
                bitmaps.size == 3 -> {
                    // 上圖
                    rectF = if (i == 0) {
                        RectF(100 / 2.0f - 25 + borderWidth, 0 + borderWidth, 100 / 2.0f + 25 - borderWidth, 100 / 2.0f - borderWidth)
                    } else if (i == 1) {
                        RectF(0 + borderWidth, 100 / 2.0f + borderWidth, 100 / 2.0f - borderWidth, 100.toFloat() - borderWidth)
                    } else {
                        RectF(100 / 2.0f + borderWidth, 100 / 2.0f + borderWidth, 100.toFloat() - borderWidth, 100.toFloat() - borderWidth)
                    }
                }
                // Four images fill a 2x2 grid over the whole 100 space, in row order.
                bitmaps.size == 4 -> {
                    rectF = if (i == 0) {
                        RectF(0 + borderWidth, 0 + borderWidth, 100 / 2.0f - borderWidth, 100 / 2.0f - borderWidth)
                    } else if (i == 1) {
                        RectF(100 / 2.0f + borderWidth, 0 + borderWidth, 100.toFloat() - borderWidth, 100 / 2.0f - borderWidth)
                    } else if (i == 2) {
                        RectF(0 + borderWidth, 100 / 2.0f + borderWidth, 100 / 2.0f - borderWidth, 100.toFloat() - borderWidth)
                    } else {
                        RectF(100 / 2.0f + borderWidth, 100 / 2.0f + borderWidth, 100.toFloat() - borderWidth, 100.toFloat() - borderWidth)
                    }
                }
                // Five to nine images use getNineRectF(rows, cells in this row, row, column). Here
                // there are two rows: the first holds two images and the second three.
                bitmaps.size == 5 -> {
                    when {
                        i == 0 -> {
                            rectF = getNineRectF(2, 2, 1, 1)
                        }
                        i == 1 -> {
                            rectF = getNineRectF(2, 2, 1, 2)
                        }
                        i == 2 -> {
                            rectF = getNineRectF(2, 3, 2, 1)
                        }
                        i == 3 -> {
                            rectF = getNineRectF(2, 3, 2, 2)
                        }
                        else -> {
                            rectF = getNineRectF(2, 3, 2, 3)
                        }
                    }
                }
                // Six images form two rows of three, centred vertically.
                bitmaps.size == 6 -> {
                    when {
                        i == 0 -> {
                            rectF = getNineRectF(2, 3, 1, 1)
                        }
                        i == 1 -> {
                            rectF = getNineRectF(2, 3, 1, 2)
                        }
                        i == 2 -> {
                            rectF = getNineRectF(2, 3, 1, 3)
                        }
                        i == 3 -> {
                            rectF = getNineRectF(2, 3, 2, 1)
                        }
                        i == 4 -> {
                            rectF = getNineRectF(2, 3, 2, 2)
                        }
                        else -> {
                            rectF = getNineRectF(2, 3, 2, 3)
                        }
                    }
                }
                // Seven images: one centred in the top row, then two full rows of three.
                bitmaps.size == 7 -> {
                    when {
                        i == 0 -> {
                            rectF = getNineRectF(3, 1, 1, 1)
                        }
                        i == 1 -> {
                            rectF = getNineRectF(3, 3, 2, 1)
                        }
                        i == 2 -> {
                            rectF = getNineRectF(3, 3, 2, 2)
                        }
                        i == 3 -> {
                            rectF = getNineRectF(3, 3, 2, 3)
                        }
                        i == 4 -> {
                            rectF = getNineRectF(3, 3, 3, 1)
                        }
                        i == 5 -> {
                            rectF = getNineRectF(3, 3, 3, 2)
                        }
                        else -> {
                            rectF = getNineRectF(3, 3, 3, 3)
                        }
                    }
                }
                // Eight images: two centred in the top row, then two full rows of three.
                bitmaps.size == 8 -> {
                    when {
                        i == 0 -> {
                            rectF = getNineRectF(3, 2, 1, 1)
                        }
                        i == 1 -> {
                            rectF = getNineRectF(3, 2, 1, 2)
                        }
                        i == 2 -> {
                            rectF = getNineRectF(3, 3, 2, 1)
                        }
                        i == 3 -> {
                            rectF = getNineRectF(3, 3, 2, 2)
                        }
                        i == 4 -> {
                            rectF = getNineRectF(3, 3, 2, 3)
                        }
                        i == 5 -> {
                            rectF = getNineRectF(3, 3, 3, 1)
                        }
                        i == 6 -> {
                            rectF = getNineRectF(3, 3, 3, 2)
                        }
                        else -> {
                            rectF = getNineRectF(3, 3, 3, 3)
                        }
                    }
                }
                // Nine images form a full 3x3 grid, filled row by row.
                bitmaps.size == 9 -> {
                    when {
                        i == 0 -> {
                            rectF = getNineRectF(3, 3, 1, 1)
                        }
                        i == 1 -> {
                            rectF = getNineRectF(3, 3, 1, 2)
                        }
                        i == 2 -> {
                            rectF = getNineRectF(3, 3, 1, 3)
                        }
                        i == 3 -> {
                            rectF = getNineRectF(3, 3, 2, 1)
                        }
                        i == 4 -> {
                            rectF = getNineRectF(3, 3, 2, 2)
                        }
                        i == 5 -> {
                            rectF = getNineRectF(3, 3, 2, 3)
                        }
                        i == 6 -> {
                            rectF = getNineRectF(3, 3, 3, 1)
                        }
                        i == 7 -> {
                            rectF = getNineRectF(3, 3, 3, 2)
                        }
                        else -> {
                            rectF = getNineRectF(3, 3, 3, 3)
                        }
                    }
                }
            }

            // Adding borderWidth * 2 (4) to every edge moves the cell into the 108 canvas without
            // resizing it. For example, the single-image cell becomes (31, 31, 77, 77), centred on
            // 54.
            if (rectF != null) {
                // 整體偏移，留出畫布外圈邊框
                rectF.left = rectF.left + borderWidth * 2
                rectF.top = rectF.top + borderWidth * 2
                rectF.right = rectF.right + borderWidth * 2
                rectF.bottom = rectF.bottom + borderWidth * 2
                // A null source rectangle scales the whole bitmap into the cell, so each 50x50
                // load is resized to the cell's size.
                if (bitmap != null) {
                    tmpCanvas.drawBitmap(bitmap, null, rectF, null)
                } else {
                    // Null slots come from failed loads in getTeamIcon; the default picture is
                    // decoded again for each such slot.
                    val application = BaseApplication.getInstance()
                    tmpCanvas.drawBitmap(BitmapFactory.decodeResource(application.resources, R.drawable.me_photo_default), null, rectF, null)
                }
            }
        }

        // With an empty list, only the background colour is drawn.
        return tmpBitmap
    }

    /**
     * @param maxRow 總行數
     * @param maxColumn 該行的圖片數量
     * @param row 第幾行（從 1 開始）
     * @param column 第幾列（從 1 開始）
     */
    private fun getNineRectF(maxRow: Int, maxColumn: Int, row: Int, column: Int): RectF {
        // 邊界值
        val borderWidth = 2.0f
        // top and bottom stay 0 if row falls outside the cases for maxRow, which gives a
        // zero-height cell.
        var top = 0.0f; var bottom = 0.0f
        // 全部分成padding份
        val padding = 6
        when (maxRow) {
            // A single row takes the middle third, like the single-column case below.
            1 -> {
                top = 1 * 100.0f / 3 + borderWidth
                bottom = 2 * 100.0f / 3 - borderWidth
            }
            2 -> {
                when (row) {
                    1 -> {
                        top = 1 * 100.0f / padding + borderWidth
                        bottom = 3 * 100.0f / padding - borderWidth
                    }
                    2 -> {
                        top = 3 * 100.0f / padding + borderWidth
                        bottom = 5 * 100.0f / padding - borderWidth
                    }
                }
            }
            // Three rows split 100 into thirds. Each cell edge is pulled in by borderWidth, which
            // leaves a 4-pixel gap between neighbours.
            3 -> {
                when (row) {
                    1 -> {
                        top = borderWidth
                        bottom = 1 * 100.0f / 3 - borderWidth
                    }
                    2 -> {
                        top = 1 * 100.0f / 3 + borderWidth
                        bottom = 2 * 100.0f / 3 - borderWidth
                    }
                    3 -> {
                        top = 2 * 100.0f / 3 + borderWidth
                        bottom = 100f - borderWidth
                    }
                }
            }
        }

        var left = 0.0f; var right = 0.0f
        // Columns follow the same rules as rows, chosen by maxColumn, so a row with fewer images
        // is centred horizontally.
        when (maxColumn) {
            1 -> {
                left = 1 * 100.0f / 3 + borderWidth
                right = 2 * 100.0f / 3 - borderWidth
            }
            2 -> {
                when (column) {
                    1 -> {
                        left = 1 * 100.0f / padding + borderWidth
                        right = 3 * 100.0f / padding - borderWidth
                    }
                    2 -> {
                        left = 3 * 100.0f / padding + borderWidth
                        right = 5 * 100.0f / padding - borderWidth
                    }
                }
            }
            3 -> {
                when (column) {
                    1 -> {
                        left = borderWidth
                        right = 1 * 100.0f / 3 - borderWidth
                    }
                    2 -> {
                        left = 1 * 100.0f / 3 + borderWidth
                        right = 2 * 100.0f / 3 - borderWidth
                    }
                    3 -> {
                        left = 2 * 100.0f / 3 + borderWidth
                        right = 100f - borderWidth
                    }
                }
            }
        }

        // For example, getNineRectF(2, 3, 2, 1) gives left 2, top 52, right about 31.33 and bottom
        // about 81.33, before appendImages shifts the cell by 4.
        return RectF(left, top, right, bottom)
    }
}
