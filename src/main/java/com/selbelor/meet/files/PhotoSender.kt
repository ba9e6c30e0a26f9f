/*
 * Reads a photo, converts HEIC or HEIF to JPEG when decoding works, names it by the current time
 * and passes the bytes, name, mime type and kind to files.send.
 */
package com.selbelor.meet.files

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PhotoSender(
    private val context: Context,
    private val uri: Uri,
    private val files: FileTransfer
) : suspend () -> Unit {
    override suspend fun invoke() {
        val resolver = context.contentResolver
        // Reading runs on the IO dispatcher, and a null result ends the call with nothing sent.
        val raw = withContext(Dispatchers.IO) {
            PhotoBytesReader(resolver, uri)()
        } ?: return

        var mime = resolver.getType(uri) ?: "image/jpeg"
        var ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "jpg"
        var payload = raw
        // HEIC/HEIF photos are sent as JPEG when conversion succeeds
        if (mime == "image/heic" || mime == "image/heif") {
            withContext(Dispatchers.Default) { JpegConverter(raw)() }?.let { jpeg ->
                payload = jpeg
                mime = "image/jpeg"
                ext = "jpg"
            }
        }
        // Whole seconds only, so two photos taken in the same second get the same name.
        val date = System.currentTimeMillis() / 1000
        val name = "Photo $date.$ext"
        // Only GIFs get kind "gif"; every other type, including converted photos, is sent as
        // "file".
        val kind = if (mime == "image/gif") "gif" else "file"
        files.send(payload, name, mime, kind)
    }
}
