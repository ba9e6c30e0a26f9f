package com.selbelor.meet.files

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** Decodes the image bytes and re-encodes them as JPEG; null if decoding or encoding fails. */
internal class JpegConverter(private val bytes: ByteArray) : () -> ByteArray? {
    override operator fun invoke(): ByteArray? =
        runCatching {
            // ByteBuffer.wrap shares the array rather than copying it, so bytes must stay
            // unchanged while decoding.
            val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes)))
            // JPEG quality 90 on the 0–100 scale; output is fully buffered in memory.
            ByteArrayOutputStream().also { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }.toByteArray()
        }.getOrNull()
}
