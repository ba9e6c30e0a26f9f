/*
 * Picks a MIME type from a downloaded file's extension and hands the file to another app through a
 * FileProvider content URI. open builds that URI and a view intent from uri and mime, and shares
 * the file with ChatShare.present when no activity accepts the intent.
 */
package com.selbelor.meet.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

/** Opens a downloaded attachment read-only in whatever handles it, via a content:// URI. */
object FilePreview {
    enum class Kind { image, pdf, other }

    private val imageExts = setOf("png", "jpg", "jpeg", "gif", "webp", "heic", "heif", "bmp")

    fun kind(file: File): Kind {
        // The extension is lowercased, so "Photo.JPG" counts as an image.
        val ext = file.extension.lowercase()
        return when {
            ext in imageExts -> Kind.image
            ext == "pdf" -> Kind.pdf
            else -> Kind.other
        }
    }

    fun mime(file: File): String {
        val ext = file.extension.lowercase()
        // A name without an extension, such as "report", skips the lookup and gets the generic
        // binary type.
        if (ext.isEmpty()) return "application/octet-stream"
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: "application/octet-stream"
    }

    fun uri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "com.selbelor.LucidMeet.files", file)

    /** A viewer if there is one for the type, the share sheet if not. Never blank-handed. */
    fun open(context: Context, file: File) {
        val uri = uri(context, file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime(file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startFrom(intent)
        } catch (e: ActivityNotFoundException) {
            ChatShare.present(context, listOf(file))
        }
    }
}
