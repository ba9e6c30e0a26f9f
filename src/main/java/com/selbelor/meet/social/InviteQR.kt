package com.selbelor.meet.social

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * The QR image for a share code, drawn with 8×8 pixels per module.
 * Tries medium, then low error correction. Null when the code doesn't
 * fit at either level.
 */
object InviteQR {
    fun image(code: String): Bitmap? {
        for (level in listOf(
            ErrorCorrectionLevel.M,
            ErrorCorrectionLevel.L,
        )) {
            try {
                val hints = mapOf<EncodeHintType, Any>(
                    EncodeHintType.ERROR_CORRECTION to level,
                    EncodeHintType.MARGIN to 1, // quiet zone in modules
                )
                val matrix = QRCodeWriter().encode(
                    code,
                    BarcodeFormat.QR_CODE,
                    0, // smallest size:
                    0, // one pixel per module
                    hints,
                )
                val width = matrix.width
                val height = matrix.height
                val scale = 8 // pixels per module
                val bmp = Bitmap.createBitmap(
                    width * scale, height * scale, Bitmap.Config.ARGB_8888
                )
                for (y in 0 until height) for (x in 0 until width) {
                    val c = if (matrix[x, y]) Color.BLACK else
                        Color.WHITE
                    for (dy in 0 until scale) for (dx in 0 until
                        scale) bmp.setPixel(
                        x * scale + dx, y * scale + dy, c
                    )
                }
                return bmp
            } catch (_: Exception) {
                // try the next correction level
            }
        }
        return null
    }
}
