/*
 * Keeps the images a call can use as its background: images the user adds, one organisation image
 * identified by a SHA-256 hash, and built-in renders. `add` re-encodes the picture off the main
 * thread, writes it under a fresh id through a temp file and rename, then records the entry in
 * `call-backgrounds.json`. `delete` removes the image file before the entry. `fetchTeam` downloads
 * the organisation image, checks it against its hash and stores it, then bumps `teamArrived` so
 * observers re-read it. `image` and the two thumbnail methods decode from disk and cache results
 * in maps keyed by the bare built-in id, `u:` plus a user id, or `org:` plus a hash.
 */
package com.selbelor.meet.call

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.selbelor.meet.chate2ee.OrgPolicyRules
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.Store
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer

class CallBackgroundLibrary private constructor() {

    companion object {
        val shared: CallBackgroundLibrary by lazy { CallBackgroundLibrary() }

        /**
         * Each read calls `mkdirs`, so callers can write into the folder without creating it
         * first.
         */
        internal val folder: File get() = File(Store.dir, "backgrounds").also { it.mkdirs() }

        private fun file(id: String): File = File(folder, "$id.jpg")
        internal fun teamFile(sha256: String): File = File(folder, "org-$sha256.jpg")

        private fun thumbnail(f: File, maxSide: Int): Bitmap? {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.path, opts)
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
            var sample = 1
            // Doubles the decode sample while the longer side would still be at least `maxSide`;
            // for 4000x3000 and 320 the loop stops at 8, because 4000/16 = 250 falls below 320.
            while (max(opts.outWidth, opts.outHeight) / (sample shl 1) >= maxSide) sample = sample shl 1
            val big = BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return null
            // Continuing the example, the sampled 500x375 bitmap gets scale 320/500 = 0.64 and is
            // resized to 320x240.
            val scale = min(1f, maxSide.toFloat() / max(big.width, big.height))
            if (scale >= 1f) return big
            return Bitmap.createScaledBitmap(
                big,
                max(1, (big.width * scale).roundToInt()),
                max(1, (big.height * scale).roundToInt()),
                true,
            )
        }
    }

    private val _user = MutableStateFlow<List<CallUserBackground>>(
        run {
            // A missing, unreadable or malformed index yields an empty list instead of failing
            // construction.
            val persisted = try {
                val f = File(Store.dir, "call-backgrounds.json")
                if (f.isFile) Store.json.decodeFromString(
                    ListSerializer(CallUserBackground.serializer()),
                    f.readText(),
                ) else emptyList()
            } catch (_: Exception) { emptyList() }
            // Only entries with a valid id whose image file still exists.
            persisted.filter { CallBackgrounds.validUserID(it.id) && file(it.id).exists() }
        },
    )
    val user: StateFlow<List<CallUserBackground>> = _user.asStateFlow()

    /**
     * Updates the in-memory list before the write, so a failed write leaves memory ahead of disk;
     * callers undo or ignore this themselves.
     */
    private fun setUser(v: List<CallUserBackground>) {
        _user.value = v
        val f = File(Store.dir, "call-backgrounds.json")
        if (v == null) { f.delete(); return }
        try {
            val tmp = File(Store.dir, "call-backgrounds.json.tmp")
            tmp.writeText(
                Store.json.encodeToString(
                    ListSerializer(CallUserBackground.serializer()),
                    v,
                ),
            )
            // If the first rename fails, the old index is deleted and the rename is tried once
            // more; a second failure surfaces as an IOException.
            if (!tmp.renameTo(f)) { f.delete(); if (!tmp.renameTo(f)) throw IOException("rename") }
        } catch (e: Exception) { throw IOException("call-backgrounds.json", e) }
    }

    /**
     * The limit of 6 is checked twice in `add`, once before re-encoding and once after it.
     */
    val canAdd: Boolean get() = _user.value.size < 6

    @Throws(MeetError.Message::class)
    suspend fun add(data: ByteArray): CallBackground {
        if (!canAdd) throw MeetError.Message(
            "You can keep up to 6 images. Delete one to add another.",
        )
        val bytes = withContext(Dispatchers.Default) { CallBackgrounds.reencode(data) }
        // Check again: another `add` may have filled the last slot
        // while we were re-encoding.
        if (!canAdd) throw MeetError.Message(
            "You can keep up to 6 images. Delete one to add another.",
        )
        if (bytes == null) throw MeetError.Message("This picture could not be used. Choose a JPEG, PNG or a photo.")
        var id = CallBackgrounds.newUserID()
        // Draws new ids until none matches an existing entry.
        while (_user.value.any { it.id == id }) id = CallBackgrounds.newUserID()
        val f = file(id)
        // The file is written under a temp name and renamed, so a partly written image never
        // appears under its final name.
        val tmp = File(f.path + ".tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(f)) { tmp.delete(); throw MeetError.Message("This picture could not be used. Choose a JPEG, PNG or a photo.") }
        val entry = CallUserBackground(id, System.currentTimeMillis() / 1000.0)
        try {
            setUser(_user.value + entry)
        } catch (_: Exception) {
            _user.value = _user.value.filterNot { it.id == id }
            f.delete()
            throw MeetError.Message("This picture could not be used. Choose a JPEG, PNG or a photo.")
        }
        return CallBackground.user(id)
    }

    /**
     * Holds one decoded bitmap at most, because each load replaces the whole map.
     */
    private var teamImages: Map<String, Bitmap> = emptyMap()

    private val _teamArrived = MutableStateFlow(0)
    val teamArrived: StateFlow<Int> = _teamArrived.asStateFlow()
    private val teamFetching = mutableSetOf<String>()

    /**
     * Rejects any hash that is not 64 hex characters before it is used in a file name.
     */
    fun hasTeam(sha256: String): Boolean = OrgPolicyRules.isHex64(sha256) && teamFile(sha256).exists()

    fun teamImage(sha256: String): Bitmap? {
        if (!hasTeam(sha256)) return null
        teamImages[sha256]?.let { return it }
        val bytes = try { teamFile(sha256).readBytes() } catch (_: Exception) { null }
        val img = if (bytes != null && CallTeamBackground.matches(bytes, sha256)) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } else null
        // Deletes a file that cannot be read, fails the hash check or cannot be decoded, so
        // `hasTeam` turns false and `fetchTeam` can download it again.
        if (img == null) {
            teamFile(sha256).delete(); return null
        }
        teamImages = mapOf(sha256 to img)
        return img
    }

    suspend fun fetchTeam(sha256: String, client: RelayClient) {
        // Skips invalid hashes, images already on disk, and hashes that already have a download
        // running.
        if (!OrgPolicyRules.isHex64(sha256) || hasTeam(sha256) || sha256 in teamFetching) return
        teamFetching.add(sha256)
        try {
            // A failed request ends quietly, and the `finally` block still clears the in-flight
            // marker.
            val data = try { client.raw("GET", "/v1/org/background", mapOf("sha256" to sha256)).data } catch (_: Exception) { return }
            if (!CallTeamBackground.matches(data, sha256)) return
            try {
                withContext(Dispatchers.IO) {
                    val tmp = File(folder, "org-$sha256.jpg.tmp")
                    tmp.writeBytes(data)
                    if (!tmp.renameTo(teamFile(sha256))) { tmp.delete(); throw IOException("rename") }
                }
            } catch (_: Exception) { return }
            // Keep only the organisation's current image on disk.
            folder.list()?.orEmpty()?.forEach { name ->
                if (name.startsWith("org-") && name != "org-$sha256.jpg") File(folder, name).delete()
            }
            // Clears every organisation thumbnail so `teamThumbnail` renders the new image.
            thumbs.keys.removeAll { it.startsWith("org:") }
            // Observers react to the counter changing and then call `teamImage` or
            // `teamThumbnail`.
            _teamArrived.value += 1
        } finally {
            teamFetching.remove(sha256)
        }
    }

    fun delete(id: String) {
        // The deletion goes ahead even if the list write below fails.
        file(id).delete()
        // The image file is already gone, so the entry is dropped on the next load even if the
        // list write fails.
        try { setUser(_user.value.filterNot { it.id == id }) } catch (_: Exception) {}
        // Drops the cached thumbnail so a later image with the same id is not shown stale.
        thumbs.remove("u:$id")
    }

    //  Images
    //
    //  • `image` is the full-size render of a background.
    //  • `thumbnail` is a small render for the picture strip, cached by id.

    private val thumbs = mutableMapOf<String, Bitmap>()
    private val builtinImages = mutableMapOf<String, Bitmap>()

    /** The full-resolution background for `.builtin` / `.user`; null for
     *  none/blur/team. */
    fun image(choice: CallBackground): Bitmap? = when (choice) {
        is CallBackground.builtin -> builtinImages.getOrPut(choice.id) {
            // This `return null` leaves `image` without storing anything, so a failed render is
            // tried again on the next call.
            CallBackgrounds.render(choice.id)?.toBitmap() ?: return null
        }
        is CallBackground.user -> {
            // A user image is read only if its id is still in the list, and the decoded bitmap is
            // not cached.
            if (_user.value.none { it.id == choice.id }) null
            else BitmapFactory.decodeFile(file(choice.id).path)
        }
        CallBackground.none, CallBackground.blur, CallBackground.team -> null
    }

    /** Thumbnail of the organisation's custom background, cached by its hash. */
    fun teamThumbnail(sha256: String): Bitmap? {
        val key = "org:$sha256"
        thumbs[key]?.let { return it }
        if (!hasTeam(sha256)) return null
        // Organisation thumbnails are bounded to 320 pixels on their longer side.
        val img = thumbnail(teamFile(sha256), 320) ?: return null
        thumbs[key] = img
        return img
    }

    fun thumbnail(choice: CallBackground): Bitmap? = when (choice) {
        is CallBackground.builtin -> {
            val key = choice.id
            // Built-in thumbnails are rendered at 0.25 scale and cached under the bare id.
            thumbs[key] ?: CallBackgrounds.render(choice.id, 0.25)?.toBitmap()
                ?.also { thumbs[key] = it }
        }
        is CallBackground.user -> {
            val key = "u:${choice.id}"
            thumbs[key] ?: thumbnail(file(choice.id), 320)?.also { thumbs[key] = it }
        }
        CallBackground.none, CallBackground.blur, CallBackground.team -> null
    }
}
