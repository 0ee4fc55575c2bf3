/*
 * Encodes text into a square black-and-white QR bitmap with ZXing. It returns null if encoding or
 * bitmap creation throws.
 */
package com.veltetix.app.ui.components

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter

object QrCodeUtils {
    fun generate(content: String, sizePx: Int = 640): Bitmap? {
        return runCatching {
            // UTF-8 lets non-ASCII text encode correctly, and the margin keeps a one-module quiet
            // zone.
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 1
            )
            val matrix = MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
            Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888).also { bitmap ->
                val pixels = IntArray(sizePx * sizePx)
                // Pixels are filled row by row at index y*sizePx+x, then written with a single
                // setPixels call. The default 640 gives 409,600 entries.
                for (y in 0 until sizePx) {
                    for (x in 0 until sizePx) {
                        pixels[y * sizePx + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
                    }
                }
                bitmap.setPixels(pixels, 0, sizePx, 0, 0, sizePx, sizePx)
            }
        }.getOrNull()
    }
}
