package com.selbelor.meet.chat

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Chat composer helpers: time stamps, clipboard images and copying picked files into the cache.
 */
internal object ChatComposerWords {

    /**
     * Dots rather than colons keep the time part usable in file names; the default locale is read
     * once, when this object loads.
     */
    private val stampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm.ss", Locale.getDefault())

    /** The current local time as a file-name-safe stamp. */
    fun stamp(): String = LocalDateTime.now().format(stampFormat)

    /**
     * The URI of the first image item in the clipboard, if any.
     */
    fun clipboardImageUri(context: Context): Uri? {
        val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip ?: return null
        for (i in 0 until clip.itemCount) {
            // Items with no URI, such as plain text, are skipped.
            val uri = clip.getItemAt(i).uri ?: continue
            val type = context.contentResolver.getType(uri)
            // An item whose type the resolver cannot report is not treated as an image here.
            if (type != null && type.startsWith("image/")) return uri
        }
        return null
    }

    /**
     * Render a pasted clipboard image to bytes + its file extension: PNG kept as-is, anything else
     * re-encoded to JPEG. Null when the content is not an image or cannot be read.
     */
    suspend fun pastedImage(context: Context, uri: Uri): Pair<ByteArray, String>? = withContext(Dispatchers.IO) {
        try {
            val type = context.contentResolver.getType(uri)
            // A null type is still attempted; decoding below decides whether it is an image.
            if (type != null && !type.startsWith("image/")) return@withContext null
            val data = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext null
            // PNG bytes are returned untouched, so transparency survives; JPEG would drop it.
            if (type == "image/png") return@withContext data to "png"
            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return@withContext null
            val out = java.io.ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.toByteArray() to "jpg"
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of quietly returning null.
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Copy the content at [uri] into a fresh `cacheDir/pick-<UUID>/` folder, named [name]. The folder is
     * removed again if the copy fails.
     */
    fun copyToCache(context: Context, uri: Uri, name: String): File {
        // A random folder per pick lets two picks with the same name coexist.
        val folder = File(context.cacheDir, "pick-${UUID.randomUUID().toString().uppercase(Locale.ROOT)}")
        if (!folder.isDirectory && !folder.mkdirs()) throw IOException("The folder could not be created.")
        val destination = File(folder, name)
        try {
            val input = context.contentResolver.openInputStream(uri)
                ?: throw FileNotFoundException(uri.toString())
            input.use { source -> destination.outputStream().use { sink -> source.copyTo(sink) } }
        } catch (e: Exception) {
            // Removes any partly written file with its folder, then rethrows the original error.
            folder.deleteRecursively()
            throw e
        }
        return destination
    }
}
