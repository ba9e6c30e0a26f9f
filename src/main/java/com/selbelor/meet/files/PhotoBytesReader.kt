/*
 * Reads the whole stream for a uri into memory and closes it, or returns null if no stream opens.
 */
package com.selbelor.meet.files

import android.content.ContentResolver
import android.net.Uri

internal class PhotoBytesReader(private val resolver: ContentResolver, private val uri: Uri) : () -> ByteArray? {
    override fun invoke(): ByteArray? =
        resolver.openInputStream(uri)?.use { it.readBytes() }
}
