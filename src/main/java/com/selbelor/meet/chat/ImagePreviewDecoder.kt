package com.selbelor.meet.chat

import android.graphics.ImageDecoder
import android.graphics.drawable.Drawable
import java.io.File
import kotlin.math.ceil

/** Decodes an image file for preview, downsampling so the long edge is at most 4096px. */
fun decodeImagePreview(file: File): Drawable? = try {
    ImageDecoder.decodeDrawable(ImageDecoder.createSource(file)) { decoder, info, _ ->
        val longEdge = maxOf(info.size.width, info.size.height)
        if (longEdge > 4096) {
            // Rounds up so the result never exceeds 4096: a 9000px edge gives sample size 3, about
            // 3000px.
            decoder.setTargetSampleSize(ceil(longEdge / 4096.0).toInt())
        }
    }
} catch (e: Exception) {
    null
}
