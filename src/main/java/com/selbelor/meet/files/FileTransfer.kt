package com.selbelor.meet.files

import android.content.ContentValues
import android.content.Context
import android.graphics.ImageDecoder
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.CallPeer
import com.selbelor.meet.call.LinkLevel
import com.selbelor.meet.core.JSONSerialization
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.str
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import livekit.org.webrtc.DataChannel

/** Chunked, flow-controlled file sending over the call's data channels. */
class FileTransfer {
    // ---- Models -----------------------------------------------------------------------------

    sealed class SendError(message: String) : Exception(message) {
        class notInCall : SendError("Join a call first.")
        class tooLarge : SendError("Files are limited to 200 MB.")
    }

    // ---- State ------------------------------------------------------------------------------

    private val _items = MutableStateFlow<List<TransferItem>>(emptyList())
    val items: StateFlow<List<TransferItem>> = _items.asStateFlow()
    private var engine: CallEngine? = null

    // Incoming reassembly per peer: one transfer at a time (binary has no ids).
    private val incoming = mutableMapOf<String, Incoming>()

    // Outgoing: one queue + one loop per peer, so failure/pause isolate per link.
    private val queues = mutableMapOf<String, ArrayDeque<Job>>()
    private val running = mutableSetOf<String>()
    /**
     * Launched loops run on the main thread, and the maps and sets here are not synchronized.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private class Job(val key: String, val id: String, val header: String, val data: ByteArray)
    private class Incoming(
        val key: String, val size: Int, var buf: ByteArrayOutputStream, var skip: Boolean,
    )

    fun attach(engine: CallEngine) {
        this.engine = engine
        // Wrap any delegates the host (app) already installed.
        val text = engine.onDataText
        val binary = engine.onDataBinary
        // The host's delegate runs first, then this class's handler.
        engine.onDataText = { p, s -> text?.invoke(p, s); onText(p, s) }
        engine.onDataBinary = { p, d -> binary?.invoke(p, d); onBinary(p, d) }
    }

    private fun mutate(key: String, change: (TransferItem) -> TransferItem) {
        val list = _items.value
        val i = list.indexOfFirst { it.key == key }
        if (i < 0) return
        // This is a no-op when the key is gone, for example after clear().
        val m = list.toMutableList(); m[i] = change(m[i]); _items.value = m
    }

    // ---- Sending (fan-out data, per-link queues) ---------------------------------------------

    /** One transfer per connected peer, fully independent. A GIF over a text-level link
     *  degrades to a chat line. */
    suspend fun send(data: ByteArray, name: String, mime: String, kind: String = "file", title: String = "") {
        val engine = engine
        if (engine == null || !engine.joined.value) throw SendError.notInCall()
        // The GIF goes out as a chat line only, with no size check and no transfer item.
        if (kind == "gif" && engine.level.value == LinkLevel.text) {
            engine.sendChat("[GIF] ${if (title.isEmpty()) name else title}")
            return
        }
        if (data.size > maxSize) throw SendError.tooLarge()

        // This gives 32 lowercase hex characters.
        val id = UUID.randomUUID().toString().replace("-", "").lowercase()
        val startJSON = JSONSerialization.string(linkedMapOf<String, Any?>(
            "t" to "file-start", "id" to id, "name" to name, "size" to data.size,
            "mime" to mime, "kind" to kind, "title" to title,
        ))
        // Only peers whose channel is open right now get a copy. With none open, the item is
        // created already complete with a total of 0.
        val peers = engine.peers.value.filter { it.dc?.state() == DataChannel.State.OPEN }
        val key = "out:$id"
        // The total counts every copy, so it is data.size times the number of open peers.
        _items.value = _items.value + TransferItem(
            id = id, key = key, incoming = false, peerID = "", peerName = "",
            name = name, size = data.size, mime = mime, kind = kind, title = title,
            done = 0, total = data.size * peers.size, finished = peers.isEmpty(), failed = false, paused = false,
            data = data, savedURL = null, ts = System.currentTimeMillis(),
        )
        for (p in peers) {
            // All peers share one header and one byte array, but each gets its own queue.
            queues.getOrPut(p.id) { ArrayDeque() }.addLast(Job(key, id, startJSON, data))
            pump(p)
        }
    }

    /** Sends the file behind a content URI. */
    suspend fun send(fileURL: Uri, context: Context) {
        val resolver = context.contentResolver
        var name = fileURL.lastPathSegment?.substringAfterLast('/') ?: "file"
        var size: Long? = null
        resolver.query(fileURL, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 && !c.isNull(it) }
                    ?.let { name = c.getString(it) }
                c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !c.isNull(it) }
                    ?.let { size = c.getLong(it) }
            }
        }
        // A provider may not report a size. In that case the limit is enforced after reading, in
        // the byte-array send.
        if ((size ?: 0L) > maxSize) throw SendError.tooLarge()
        val data = resolver.openInputStream(fileURL)?.use { it.readBytes() }
            ?: throw MeetError.Message("The file could not be read.")
        send(data, name, mime(name.substringAfterLast('.', "")))
    }

    /** Sends picked documents one after another; a failure does not stop the rest. Returns the
     *  name and reason of each document that failed, in pick order. */
    suspend fun importDocuments(uris: List<Uri>, context: Context): List<Pair<String, String>> =
        uris.mapNotNull { uri ->
            try { ImportSend(this, uri, context)(); null } catch (e: Exception) {
                val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
                (name ?: uri.lastPathSegment ?: "file") to (e.message ?: e.toString())
            }
        }

    /** Sends a picked photo; HEIC and HEIF go as JPEG when they convert. */
    suspend fun importImage(uri: Uri, context: Context) = PhotoSender(context, uri, this)()

    /** Drain one peer's queue: meter bufferedAmount AND transport state (link change pauses) */
    private fun pump(p: CallPeer) {
        // Only one loop runs per peer. A later send only enqueues, and the running loop picks the
        // job up when its current one ends.
        if (p.id in running) return
        val job = queues[p.id]?.removeFirstOrNull() ?: return
        running.add(p.id)
        scope.launch {
            run(job, p)
            running.remove(p.id)
            // The loop re-arms itself for the next queued job and stops when the queue is empty.
            pump(p)
        }
    }

    private suspend fun run(job: Job, p: CallPeer) {
        val engine = engine ?: return
        var ok = engine.send(job.header, p)
        var offset = 0
        var sent = 0
        val data = job.data
        while (ok && offset < data.size) {
            if (!engine.filesMayFlow(p)) {
                setPaused(job.key, true)
                // Polls once a second while transport forbids file traffic. Leaving the call or
                // losing the channel ends the wait and aborts the job.
                while (engine.joined.value && isOpen(p) && !engine.filesMayFlow(p)) {
                    delay(1.seconds)
                }
                setPaused(job.key, false)
                if (!engine.joined.value || !isOpen(p)) { ok = false; break }
            }
            // Wait while the channel's send buffer is above the high-water mark.
            while (true) {
                val dc = p.dc
                // A missing or closed channel leaves the wait so the next send reports the outcome
                // instead of spinning.
                if (dc == null || dc.state() != DataChannel.State.OPEN || dc.bufferedAmount() <= highWater) break
                delay(20.milliseconds)
            }
            // Chunks are at most 64 KiB. A 200 KB (204,800-byte) file goes as 65,536 × 3 + 8,192,
            // which is 4 sends.
            val end = minOf(offset + chunk, data.size)
            ok = engine.send(data.copyOfRange(offset, end), p)
            if (ok) { bump(job.key, end - offset); sent = end }
            // Yield between chunks so the main thread keeps running.
            yield()
            offset = end
        }
        if (ok) ok = engine.send(JSONSerialization.string(linkedMapOf<String, Any?>("t" to "file-end", "id" to job.id)), p)
        mutate(job.key) {
            // Undelivered bytes come off the total.
            val aborted = !ok
            // On failure this peer's undelivered share leaves the total. For example, with 2 peers and a
            // 1 MB file the total is 2 MB; if one peer fails at the header, the total drops to 1
            // MB and the item completes once the other peer delivers.
            val now = if (aborted) it.copy(total = it.total - (data.size - sent), failed = true) else it
            if (now.done >= now.total) now.copy(finished = true) else now
        }
    }

    private fun isOpen(p: CallPeer) = p.dc?.state() == DataChannel.State.OPEN

    private fun setPaused(key: String, on: Boolean) {
        // Elvis binds tighter than ==, so a missing item counts as already in the requested state.
        // This returns before rewriting the flow when nothing changes, which matters because the
        // pause loop calls it every second.
        if (_items.value.firstOrNull { it.key == key }?.paused ?: on == on) return
        mutate(key) { it.copy(paused = on) }
    }

    private fun bump(key: String, n: Int) = mutate(key) { it.copy(done = it.done + n) }

    // ---- Receiving -----------------------------------------------------------------------------

    private fun onText(p: CallPeer, s: String) {
        val dict = JSONSerialization.dictionary(s.encodeToByteArray()) ?: return
        val t = str(dict, "t") ?: return
        val fid = str(dict, "id") ?: return
        when (t) {
            "file-start" -> {
                // toInt can wrap a huge declared size, and a missing size becomes 0. The range
                // check below catches both.
                val size = (dict["size"] as? Number)?.toInt() ?: 0
                val key = "in:${p.id}:$fid"
                // Accept only a sane declared size; an unbounded/wrapped declared size must
                // never reach the ByteArrayOutputStream capacity hint.
                val accept = size in 0..maxSize
                // A new file-start replaces any unfinished reassembly from this peer, and that
                // earlier item never completes.
                incoming[p.id] = Incoming(key, size, ByteArrayOutputStream(if (accept) size else 0), skip = !accept)
                if (accept) _items.value = _items.value + TransferItem(
                    id = fid, key = key, incoming = true, peerID = p.id, peerName = p.name,
                    name = str(dict, "name") ?: "file", size = size,
                    mime = str(dict, "mime") ?: "application/octet-stream",
                    kind = str(dict, "kind") ?: "file", title = str(dict, "title") ?: "",
                    done = 0, total = size, finished = false, failed = false, paused = false,
                    data = null, savedURL = null, ts = System.currentTimeMillis(),
                )
            }
            "file-end" -> {
                val inc = incoming[p.id] ?: return
                // An end marker only counts if it names the transfer currently being reassembled.
                if (inc.key != "in:${p.id}:$fid") return
                incoming.remove(p.id)
                if (inc.skip) return
                // Verify the reassembled size matches what was promised.
                mutate(inc.key) {
                    // Complete is set either way so the UI stops waiting. A short transfer is
                    // marked failed and keeps no data.
                    if (inc.buf.size() == inc.size) it.copy(finished = true, data = inc.buf.toByteArray())
                    else it.copy(finished = true, failed = true)
                }
            }
        }
    }

    private fun onBinary(p: CallPeer, d: ByteArray) {
        // Binary frames that arrive with no active start from this peer are dropped.
        val inc = incoming[p.id] ?: return
        if (inc.skip) return
        // This is checked before writing, so the buffer never exceeds the declared size.
        if (inc.buf.size() + d.size > inc.size) {
            // More bytes than promised (hostile/buggy peer): abort and free the buffer now
            // instead of letting it grow toward 200 MB.
            inc.skip = true
            inc.buf = ByteArrayOutputStream(0)
            mutate(inc.key) { it.copy(failed = true) }
            return
        }
        inc.buf.write(d)
        val done = inc.buf.size()
        // done is the absolute received count, not an increment.
        mutate(inc.key) { it.copy(done = done) }
    }

    // ---- Save / share ---------------------------------------------------------------------------

    /** Saves to MediaStore Downloads under "Lucid Meet/". */
    @Throws(MeetError.Message::class, IOException::class)
    fun save(item: TransferItem, context: Context): Uri {
        val data = item.data ?: throw MeetError.Message("The file is not complete.")
        val resolver = context.contentResolver
        val rel = Environment.DIRECTORY_DOWNLOADS + "/Lucid Meet/"

        // De-duplicate the visible name as "name (n).ext".
        val taken = mutableSetOf<String>()
        resolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
            "${MediaStore.MediaColumns.RELATIVE_PATH} = ?", arrayOf(rel), null,
        )?.use { c -> while (c.moveToNext()) taken.add(c.getString(0)) }
        val name = sanitize(item.name)
        val dot = name.lastIndexOf('.')
        // sanitize strips leading dots, so dot > 0 means a real extension. For example, "a.tar.gz"
        // becomes "a.tar (1).gz".
        val stem = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot + 1) else ""
        var final = name
        var n = 1
        // For example, if "a.txt" and "a (1).txt" are taken, the result is "a (2).txt". Only names
        // already in this folder are checked.
        while (final in taken) {
            final = if (ext.isEmpty()) "$stem ($n)" else "$stem ($n).$ext"
            n++
        }

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, final)
            put(MediaStore.MediaColumns.MIME_TYPE, item.mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, rel)
            // Pending keeps the entry hidden from other apps until the bytes are written and the
            // flag is cleared.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw MeetError.Message("The file could not be saved.")
        try {
            resolver.openOutputStream(uri)?.use { it.write(data) }
                ?: throw MeetError.Message("The file could not be saved.")
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (e: Exception) {
            // The partly written entry is removed so no empty or truncated file is left behind.
            resolver.delete(uri, null, null)
            throw e
        }
        val list = _items.value
        val i = list.indexOfFirst { it.key == item.key }
        if (i >= 0) {
            val m = list.toMutableList()
            m[i] = m[i].copy(savedURL = uri)
            _items.value = m
        }
        return uri
    }

    /** Cache copy for sharing. */
    fun shareURL(item: TransferItem, context: Context): File? {
        val data = item.data ?: return null
        // Colons are replaced so the key is a valid directory name. A directory per item keeps
        // same-named files apart.
        val dir = File(context.cacheDir, item.key.replace(":", "_"))
        dir.mkdirs()
        val file = File(dir, sanitize(item.name))
        // An existing copy of the full size is reused rather than rewritten. A failed write
        // removes the partial copy and returns null.
        if (!file.exists() || file.length() != data.size.toLong()) {
            runCatching { file.writeBytes(data) }.onFailure { file.delete(); return null }
        }
        return file
    }

    fun clear() {
        _items.value = emptyList()
        // Jobs already in flight keep sending, but their progress updates are dropped because
        // their items no longer exist.
        incoming.clear()
        queues.clear()
    }

    companion object {
        /**
         * This is 209,715,200 bytes.
         */
        const val maxSize = 200 * 1024 * 1024
        const val chunk = 64 * 1024
        /**
         * This allows 16 full chunks to be buffered before sending waits.
         */
        const val highWater = 1024 * 1024L

        val previewMimes = setOf("image/gif", "image/png", "image/jpeg", "image/webp")

        fun sanitize(name: String): String {
            // Replace path separators, reserved characters and control/format characters
            // (e.g. the RTL override U+202E) with '_'.
            val bad = buildString {
                var i = 0
                while (i < name.length) {
                    val cp = name.codePointAt(i)
                    val t = Character.getType(cp)
                    val unprintable = (t == Character.CONTROL.toInt()) || (t == Character.FORMAT.toInt())
                    // Only BMP code points are compared, because toChar would truncate a
                    // supplementary one into a false match.
                    if ((cp < 0x10000 && cp.toChar() in "/\\:*?\"<>|") || unprintable) append('_')
                    else appendCodePoint(cp)
                    i += Character.charCount(cp)
                }
            }
            var s = bad.trim()
            // Leading dots are removed so the name can be neither hidden nor "..".
            while (s.startsWith(".")) s = s.substring(1)
            if (s.isEmpty()) s = "file"
            // Cap at 180 code points.
            if (s.codePointCount(0, s.length) > 180) {
                // Cutting by code points keeps surrogate pairs whole.
                val end = s.offsetByCodePoints(0, 180)
                s = s.substring(0, end)
            }
            return s
        }

        fun mime(ext: String): String = when (ext.lowercase()) {
            "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"
            "webp" -> "image/webp"; "heic" -> "image/heic"; "pdf" -> "application/pdf"
            "txt" -> "text/plain"; "zip" -> "application/zip"; "mov" -> "video/quicktime"
            "mp4" -> "video/mp4"
            else -> "application/octet-stream"
        }

        /** Decode image bytes (animated if GIF) to a Drawable for preview. */
        fun image(data: ByteArray): Drawable? = try {
            val src = ImageDecoder.createSource(ByteBuffer.wrap(data))
            ImageDecoder.decodeDrawable(src)
        } catch (_: Exception) { null }

        val shared: FileTransfer by lazy { FileTransfer() }
    }
}
