/*
 * Loads the workspace's custom emoji directory from the relay and serves each emoji's image on
 * demand, downloading it and caching it by content hash. The lookups go by name and return null
 * while the bitmap is missing. They also start a background fetch, whose result lands in
 * emojiImages for observers to pick up. The store's emojiLoading and emojiFailed sets keep a hash
 * from being fetched twice at once or retried after a failure. loadEmoji clears emojiFailed, so
 * each sync gives failed hashes another try. Scaled copies are memoized in emojiScaled, one per
 * hash and whole-number size.
 */
package com.selbelor.meet.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.core.JSONSerialization
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.getLocalizedDescription
import kotlinx.coroutines.launch
import java.io.File
import kotlin.math.max
import kotlin.math.min

/** Workspace custom emoji: directory, cache and image lookup. */

val ChatStore.knownEmoji: Set<String> get() = customEmoji.keys

val ChatStore.emojiList: List<ChatCustomEmoji>
    get() = customEmoji.values.sortedBy { it.name }

internal suspend fun ChatStore.loadEmoji() {
    if (ChatDemo.active) return
    val (client, session) = relayOrNull() ?: return
    try {
        // A failed request or parse only logs, so the last directory stays in place.
        val raw = client.raw(
            "GET", "/v1/emoji",
            query = mapOf("session" to session), timeout = 20,
        )
        val obj = JSONSerialization.parseOrNull(raw.data)
        val items = obj as? List<*> ?: emptyList<Any>()
        // Keyed by name; if two entries share a name, associateBy keeps the later one.
        customEmoji = items.mapNotNull { ChatCustomEmoji.from(it) }
            .associateBy { it.name }
        emojiFailed.clear()
    } catch (e: Exception) {
        model?.log?.invoke("chat: emoji ${e.getLocalizedDescription()}")
    }
}

/** `:smile:` → Bitmap of the cached emoji at the given size, or null if not in the workspace or not yet downloaded. */
fun ChatStore.emojiImage(name: String, size: Double): Bitmap? {
    val emoji = customEmoji[name] ?: return null
    val image = emojiImages[emoji.hash]
    if (image == null) {
        requestEmoji(emoji)
        return null
    }
    // The size is truncated for the memo key, so 24.0 and 24.9 share "<hash>@24".
    val key = "${emoji.hash}@${size.toInt()}"
    return emojiScaled.getOrPut(key) { ChatStore.scale(image, size) }
}

/** Unscaled original image, or null if not downloaded yet. */
fun ChatStore.emojiUIImage(name: String): Bitmap? {
    val emoji = customEmoji[name] ?: return null
    val image = emojiImages[emoji.hash]
    if (image == null) requestEmoji(emoji)
    return image
}

private fun ChatStore.requestEmoji(e: ChatCustomEmoji) {
    // One fetch per hash at a time; a failed hash waits until loadEmoji clears emojiFailed.
    if (e.hash in emojiLoading || e.hash in emojiFailed) return
    emojiLoading.add(e.hash)
    scope.launch { fetchEmoji(e) }
}

private suspend fun ChatStore.fetchEmoji(e: ChatCustomEmoji) {
    try {
        val cacheURL = ChatStore.emojiCacheURL(e.hash)
        // Cache with hash validation: the hash is the content key.
        var data: ByteArray? = try {
            if (cacheURL.isFile) cacheURL.readBytes() else null
        } catch (_: Exception) { null }
        // A cached file whose SHA-256 no longer matches the hash is ignored and fetched again.
        if (data != null && ChatStore.sha256Hex(data) != e.hash) data = null
        if (data == null) {
            // With no relay the hash is marked failed, so a later sync is needed to retry it.
            val (client, session) = relayOrNull() ?: run {
                emojiFailed.add(e.hash); return
            }
            data = try {
                val raw = client.raw(
                    "GET", "/v1/emoji/file",
                    query = mapOf("hash" to e.hash, "session" to session),
                    timeout = 20,
                )
                raw.data
            } catch (_: Exception) { emojiFailed.add(e.hash); return }
            // Downloaded bytes are only accepted if they match the hash.
            if (data == null || ChatStore.sha256Hex(data) != e.hash) {
                emojiFailed.add(e.hash); return
            }
            try {
                cacheURL.parentFile?.mkdirs()
                // Writing to a temporary file and then renaming it keeps a half-written file from
                // sitting under the final name.
                val tmp = File(cacheURL.parentFile, "${cacheURL.name}.tmp")
                tmp.writeBytes(data)
                // If the rename fails, the old file is deleted and the rename tried once more.
                if (!tmp.renameTo(cacheURL)) {
                    cacheURL.delete()
                    tmp.renameTo(cacheURL)
                }
            } catch (_: Exception) {}
        }
        val image = BitmapFactory.decodeByteArray(data, 0, data.size) ?: run {
            emojiFailed.add(e.hash); return
        }
        emojiImages = emojiImages + (e.hash to image)
    } finally {
        // Runs on every early return too, so a failed hash ends up in emojiFailed and no longer in
        // emojiLoading.
        emojiLoading.remove(e.hash)
    }
}

// MARK: - Static helpers

internal fun ChatStore.Companion.emojiCacheURL(hash: String): File {
    val dir = ChatDataInit.context?.cacheDir
        ?: File(System.getProperty("java.io.tmpdir") ?: ".")
    return File(File(dir, "LucidMeetEmoji"), hash)
}

internal fun ChatStore.Companion.sha256Hex(data: ByteArray): String =
    ChatE2EE.hex(ChatE2EE.sha256(data))

/** Proportional scale to the target side. */
fun ChatStore.Companion.scale(image: Bitmap, side: Double): Bitmap {
    val w = max(image.width, 1).toDouble()
    val h = max(image.height, 1).toDouble()
    // The smaller ratio keeps both sides within the target: 100×50 at side 32 gives factor 0.32,
    // so 32×16.
    val factor = min(side / w, side / h)
    // The floor of 1 covers extreme shapes: 1×1000 at side 10 rounds the width 0.01 down to 0,
    // which becomes 1.
    val nw = max(1, Math.round(w * factor).toInt())
    val nh = max(1, Math.round(h * factor).toInt())
    return Bitmap.createScaledBitmap(image, nw, nh, true)
}
