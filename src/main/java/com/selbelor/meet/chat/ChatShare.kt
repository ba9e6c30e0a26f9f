package com.selbelor.meet.chat

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Presents the system share sheet for a batch of attachments. Files and
 * file URIs are exposed through [FilePreview]; content URIs are forwarded
 * as-is; bitmaps are written to a fresh cache file (`share-<uuid>/Image.png`)
 * first. Anything else is shared as text.
 */
object ChatShare {

    /** @param items a mixed list of [Uri], [File], [Bitmap] and/or other objects shared as text. */
    fun present(context: Context, items: List<Any>) {
        // An empty list returns before any chooser is shown.
        if (items.isEmpty()) return

        val uris = mutableListOf<Uri>()
        val mimes = mutableListOf<String>()
        val texts = mutableListOf<String>()

        items.forEach { item ->
            when (item) {
                is File -> {
                    uris += FilePreview.uri(context, item)
                    mimes += FilePreview.mime(item)
                }
                is Uri -> when (item.scheme) {
                    "file" -> {
                        // A file URI without a path cannot be resolved to a file, so it is shared
                        // as its text form.
                        val file = item.path?.let(::File)
                        if (file != null) {
                            uris += FilePreview.uri(context, file)
                            mimes += FilePreview.mime(file)
                        } else {
                            texts += item.toString()
                        }
                    }
                    "content" -> {
                        uris += item
                        // Every URI added also adds one MIME entry, so uris and mimes stay the
                        // same length.
                        mimes += context.contentResolver.getType(item)
                            ?: "application/octet-stream"
                    }
                    else -> texts += item.toString()
                }
                is Bitmap -> {
                    // Write the bitmap to a fresh `share-<uuid>/Image.png`
                    // cache file so it can be shared through a URI.
                    val dir = File(context.cacheDir, "share-${UUID.randomUUID().toString().uppercase()}")
                        .apply { mkdirs() }
                    val file = File(dir, "Image.png")
                    FileOutputStream(file).use { stream ->
                        item.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    }
                    uris += FilePreview.uri(context, file)
                    mimes += "image/png"
                }
                else -> texts += item.toString()
            }
        }

        // Several streams need ACTION_SEND_MULTIPLE with a list extra; one stream uses ACTION_SEND
        // with a single extra.
        val send = if (uris.size > 1) {
            Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        } else if (uris.size == 1) {
            Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            Intent(Intent.ACTION_SEND)
        }.apply {
            type = if (uris.isEmpty()) "text/plain" else commonMime(mimes)
            if (texts.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, texts.joinToString("\n"))
            if (uris.isNotEmpty()) {
                // The read grant applies to URIs in the clip data, so every URI is listed there,
                // not only in EXTRA_STREAM.
                val clip = ClipData.newRawUri(null, uris[0])
                uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
                clipData = clip
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }

        val chooser = Intent.createChooser(send, null)
        if (uris.isNotEmpty()) {
            // Carry the clip data and read grant over to the chooser as well.
            chooser.clipData = send.clipData
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startFrom(chooser)
    }

    /** `image/png` everywhere → `image/png`; mixed image types → `image/*`; otherwise `*/*`. */
    private fun commonMime(mimes: List<String>): String {
        val distinct = mimes.distinct()
        if (distinct.size == 1) return distinct[0]
        val groups = distinct.map { it.substringBefore('/') }.distinct()
        return if (groups.size == 1) "${groups[0]}/*" else "*/*"
    }
}

/** Start [intent] from this context; from outside an activity it opens in a new task. */
internal fun Context.startFrom(intent: Intent) {
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}
