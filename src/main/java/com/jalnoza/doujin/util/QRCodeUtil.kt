/*
 * Renders a string as a square QR code bitmap of size pixels with CodeUtils, encoded as UTF-8 at
 * the highest error-correction level and with no margin.
 */
package com.jalnoza.doujin.util

import android.graphics.Bitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.king.zxing.util.CodeUtils

object QRCodeUtil {
    /**
     * 生成二维码
     */
    fun createQRCode(
        url: String,
        size: Int
    ): Bitmap {
        val hints: MutableMap<EncodeHintType?, Any?> =
            LinkedHashMap()
        hints[EncodeHintType.CHARACTER_SET] = "utf-8" //编码
        hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H //容错级别（H级最高）
        hints[EncodeHintType.MARGIN] = 0 //边距
        return CodeUtils.createQRCode(url, size, null, 0.2f, hints)
    }
}
