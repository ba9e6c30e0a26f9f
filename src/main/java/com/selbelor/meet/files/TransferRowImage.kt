package com.selbelor.meet.files

import android.graphics.drawable.Drawable

import kotlinx.coroutines.CoroutineScope

// Coroutine body that decodes a transfer's image bytes into a Drawable.
private class TransferRowImage(private val bytes: ByteArray) {
    /**
     * The decoded result is nullable, so callers must handle a missing image.
     */
    suspend operator fun CoroutineScope.invoke(): Drawable? =
        FileTransfer.image(bytes)
}
