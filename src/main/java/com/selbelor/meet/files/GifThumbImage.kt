package com.selbelor.meet.files

import android.graphics.drawable.Drawable

import kotlinx.coroutines.CoroutineScope

// Coroutine body that decodes the downloaded thumbnail bytes into a Drawable.
private class GifThumbImage(private val bytes: ByteArray) {
    /**
     * The decoded result is nullable, so callers must handle a missing image.
     */
    suspend operator fun CoroutineScope.invoke(): Drawable? =
        FileTransfer.image(bytes)
}
