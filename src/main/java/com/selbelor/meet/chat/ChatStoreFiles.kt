/*
 * Moves chat files between the device and the relay. Uploads from a file, a content URI or raw
 * bytes are first copied into a per-upload temporary folder. A launched task then streams the copy
 * to the relay in chunks (start, chunk, finish), encrypting it first when the conversation
 * requires it and then sending a sealed message that carries the file's descriptor. Downloads
 * fetch chunks into a `.part` file, then decrypt it or hash-check it into a per-account location.
 * The shared `uploads` rows, `uploadTasks` map and `downloads` progress map are all keyed by
 * upload id or file id, so each row is added before work starts and removed when it ends.
 */
package com.selbelor.meet.chat

import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.selbelor.meet.chate2ee.ChatEncryptedFile
import com.selbelor.meet.chate2ee.ChatFileCrypto
import com.selbelor.meet.chate2ee.ChatFileDescriptor
import com.selbelor.meet.chate2ee.ChatLocalStore
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatFile
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.chatInt
import com.selbelor.meet.core.localizedDescription
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ensureActive

/**
 * Lower-case hex with two digits per byte, so -1 becomes "ff"; this matches the lower-cased hashes
 * compared in `download`.
 */
private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/** The app's cache directory (or the system temp directory), for temporary upload files. */
fun chatTempDir(): File =
    ChatDataInit.context?.cacheDir ?: File(System.getProperty("java.io.tmpdir") ?: ".")

private fun mimeFor(fileName: String): String {
    // The extension is lower-cased, so "Report.PDF" looks up "pdf"; a name with no dot yields ""
    // and falls back to the generic binary type.
    val ext = fileName.substringAfterLast('.', "").lowercase()
    if (ext.isEmpty()) return "application/octet-stream"
    return MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(ext) ?: "application/octet-stream"
}

// --- Files: the UI's entry points ---

/** Upload a local file (streamed from disk, never loaded whole). */
fun ChatStore.upload(url: File, key: ChatConvKey, name: String? = null, text: String = "", thread: String? = null, clip: ChatClip? = null) {
    // The size is checked before anything is copied; the limit is 4096 MiB, which the note shows
    // as "4096 MB".
    if (url.length() > ChatStore.maxUploadBytes) {
        setNote("That file is too large to send. Files are limited to ${ChatStore.maxUploadBytes / (1024 * 1024)} MB.")
        return
    }
    val filename = name ?: url.name
    // The original file is only read; `startUpload` copies it into its own folder, so the caller
    // may move or delete the original afterwards.
    startUpload(filename, key, text, thread, clip) { copy ->
        copy.outputStream().use { output -> url.inputStream().use { input -> input.copyTo(output) } }
    }
}

/** Upload from a content URI (an outside file). */
fun ChatStore.upload(uri: Uri, key: ChatConvKey, name: String? = null, text: String = "", thread: String? = null, clip: ChatClip? = null) {
    // There is no resolver until `ChatDataInit` has a context, so nothing can be read without one.
    val resolver = ChatDataInit.context?.contentResolver
    if (resolver == null) {
        setNote("That file could not be read: Not connected right now. Try again when you are back online.")
        return
    }
    var fileName = name
    var fileSize: Long? = null
    // The name and size are best-effort metadata; a failing query leaves whatever was already read
    // and the upload still proceeds.
    try {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cur ->
            if (cur.moveToFirst()) {
                val nameIdx = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIdx >= 0 && !cur.isNull(nameIdx)) {
                    // An explicit `name` argument always wins over the provider's display name.
                    if (fileName == null) fileName = cur.getString(nameIdx)
                }
                val sizeIdx = cur.getColumnIndex(OpenableColumns.SIZE)
                if (sizeIdx >= 0 && !cur.isNull(sizeIdx)) fileSize = cur.getLong(sizeIdx)
            }
        }
    } catch (_: Exception) { /* keep whatever was read */ }
    // An unknown size counts as 0 and passes, so only a reported size can be rejected here.
    if ((fileSize ?: 0L) > ChatStore.maxUploadBytes) {
        setNote("That file is too large to send. Files are limited to ${ChatStore.maxUploadBytes / (1024 * 1024)} MB.")
        return
    }
    // With no display name the last URI segment is used; if that is null too, the empty name
    // becomes "file" in `startUpload`. A null input stream throws, and `startUpload`'s catch turns
    // that into a note.
    startUpload(fileName ?: uri.lastPathSegment.orEmpty(), key, text, thread, clip) { copy ->
        resolver.openInputStream(uri)?.use { input ->
            copy.outputStream().use { output -> input.copyTo(output) }
        } ?: throw FileNotFoundException(uri.toString())
    }
}

/**
 * Copies the source synchronously on the caller's thread, then registers a progress row and a
 * background task. The same id names the row, the task entry and the temporary folder.
 */
private fun ChatStore.startUpload(rawName: String, key: ChatConvKey, text: String, thread: String?, clip: ChatClip? = null, write: (File) -> Unit) {
    val id = UUID.randomUUID().toString().uppercase()
    // Directories are stripped and the name is capped at 200 characters, so "a/b/photo.jpg"
    // becomes "photo.jpg".
    val filename = rawName.substringAfterLast('/').take(200)
    val dir = File(chatTempDir(), "upload-$id")
    val pending = File(dir, filename.ifEmpty { "file" })
    try {
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("The folder could not be created.")
        write(pending)
    } catch (e: Exception) {
        // A failed copy leaves no row and no folder behind; only the note reports it.
        dir.deleteRecursively()
        setNote("That file could not be read: ${e.localizedDescription}")
        return
    }
    val size = pending.length()
    // A clip's own format type takes precedence, and the file extension is the fallback.
    val type = if (clip != null) (ClipFormat.mime(clip.kind) ?: mimeFor(filename)) else mimeFor(filename)

    // The row starts with 0 bytes sent and an empty error, and `uploadFile` updates it by this id.
    uploads = uploads + ChatUpload(id, key.id, filename, size, 0, "")
    uploadTasks[id] = scope.launch {
        try {
            runUpload(id, pending, filename, size, type, key, text, thread, clip)
        } finally {
            // `NonCancellable` lets the folder removal run even after the task was cancelled;
            // otherwise `withContext` on a cancelled job would throw before deleting anything.
            withContext(Dispatchers.IO + NonCancellable) {
                dir.deleteRecursively()
            }
        }
    }
}

/** Upload raw bytes (clipboard image, voice note). */
fun ChatStore.upload(data: ByteArray, name: String, key: ChatConvKey) {
    // Writes the bytes to a uniquely named temporary file. `upload(File)` copies that file before
    // returning, so deleting it right after is fine.
    val dir = chatTempDir()
    val unique = "${UUID.randomUUID().toString().uppercase()}-$name"
    val url = File(dir, unique)
    try {
        url.writeBytes(data)
        upload(url, key, name)
        url.delete()
    } catch (e: Exception) {
        setNote(e.localizedDescription)
    }
}

// The upload itself, run by `upload`'s task. A failure never sends anything — it
// just shows why on its row.
private suspend fun ChatStore.runUpload(id: String, file: File, name: String, size: Long, type: String,
                                        key: ChatConvKey, text: String, thread: String?, clip: ChatClip? = null) {
    // Decides what the row does next: success and cancellation drop the row, while any other
    // failure keeps it and shows the error.
    try {
        val result = uploadFile(file, name, size, type, key, text, thread, progress = id, clip = clip)
        val descriptor = result.descriptor
        if (descriptor == null) {
            // plaintext path: the relay's answer carries the message
            val msgs = result.message
            // The plaintext finish response is itself the posted message, so it is inserted
            // locally as is.
            if (msgs != null) insert(ChatMessage(msgs), key)
        } else {
            // encrypted path: the text and the file descriptor go out in a sealed message
            val payload = ChatStore.postPayload(text, emptyList(), null, listOf(descriptor))
            val fileIds = listOf(result.fileID)
            // The real caption and thread travel only inside this sealed message; the relay's
            // finish call saw neither.
            val sent = sendSealed(payload, key, null, thread, false, fileIds)
            insert(decode(sent, key, true), key)
        }
        play(ChatStore.ChatSound.sent)
        uploads = uploads.filter { it.id != id }
        uploadTasks.remove(id)
    } catch (e: CancellationException) {
        uploads = uploads.filter { it.id != id }
        uploadTasks.remove(id)
        // Rethrowing keeps the coroutine cancelled after its row is gone.
        throw e
    } catch (e: Exception) {
        uploads = uploads.map {
            if (it.id == id) it.copy(error = e.localizedDescription) else it
        }
        uploadTasks.remove(id)
    }
}

/**
 * Stream a file to the relay in chunks from disk (start -> chunk* -> finish).
 * When E2EE is on, the file is encrypted before upload.
 */
suspend fun ChatStore.uploadFile(file: File, name: String, size: Long, type: String, key: ChatConvKey, text: String, thread: String?, progress: String?, clip: ChatClip? = null): ChatUploaded {
    // The encrypted temporary copy, removed however the upload ends.
    var cleanup: File? = null
    // `cleanup` is set only on the encrypted path, so the `finally` block deletes the ciphertext
    // copy but never the caller's file.
    try {
        val (client, token) = relay()
        var uploadFile = file
        var uploadSize = size
        var encrypted: ChatEncryptedFile? = null

        // The request starts from the conversation's own fields, with the session token added to
        // them.
        val newBody: MutableMap<String, Any> = LinkedHashMap(key.fields)
        newBody["session"] = token
        // When encrypting, the relay sees only a generic name, a generic type and the ciphertext
        // size. The real name and type go into the descriptor built below.
        if (mustEncrypt(key)) {
            val ef = withContext(Dispatchers.Default) { e2ee.encryptFile(file, name, type) }
            encrypted = ef
            cleanup = ef.stream
            uploadFile = ef.stream
            uploadSize = ef.stream.length()
            newBody["e2ee"] = true
            newBody["name"] = "encrypted.bin"
            newBody["type"] = "application/octet-stream"
        } else {
            newBody["name"] = name
            newBody["type"] = type
            if (clip != null) newBody["clip"] = clip.plain
        }
        newBody["size"] = uploadSize

        val started = client.post("/v1/files/start", newBody) as Map<String, Any?>

        val upload = started["upload"] as? String ?: throw MeetError.Message("The relay did not start the upload.")
        // The relay may dictate the chunk size, and 1 MiB is used otherwise. The `maxOf` keeps a
        // reported 0 or a negative value from stalling the loop.
        val limit = chatInt(started["chunk"], ChatStore.fileChunk.toLong()) ?: ChatStore.fileChunk.toLong()
        val chunk = maxOf(1L, limit).toInt()

        // The hash covers exactly the bytes sent, so the relay can check the assembled upload
        // against it at finish.
        val digest = MessageDigest.getInstance("SHA-256")
        var sent = 0L
        val source = uploadFile
        withContext(Dispatchers.IO) { FileInputStream(source) }.use { stream ->
            while (sent < uploadSize) {
                // Cancellation is checked between chunks, so a cancelled upload stops after at
                // most one more chunk request.
                coroutineContext.ensureActive()
                // For example, 2.5 MiB in 1 MiB chunks sends 1 MiB, then 1 MiB, then 0.5 MiB, at
                // offsets 0, 1048576 and 2097152.
                val want = minOf(chunk.toLong(), uploadSize - sent).toInt()
                val buf = withContext(Dispatchers.IO) { stream.readNBytes(want) }
                // If the file turns out shorter than the expected size, the loop ends and the hash
                // covers only the bytes read.
                if (buf.isEmpty()) break
                digest.update(buf)
                val query = mapOf("upload" to upload, "offset" to sent.toString())
                client.raw("POST", "/v1/files/chunk", query, buf, timeout = 120)
                sent += buf.size
                if (progress != null) {
                    // A copy of `sent` is taken before the row update.
                    val doneSnapshot = sent
                    uploads = uploads.map {
                        if (it.id == progress) it.copy(sent = doneSnapshot) else it
                    }
                }
            }
        }
        // One more cancellation check, so a cancelled upload never reaches finish.
        coroutineContext.ensureActive()

        val sha = digest.digest().hex()
        val finishBody = mutableMapOf<String, Any>("session" to token, "upload" to upload, "sha256" to sha)
        val anyValue: Any?
        if (encrypted != null) {
            anyValue = client.post("/v1/files/finish", finishBody, timeout = 60)
        } else {
            if (text.isNotEmpty()) finishBody["text"] = text
            if (thread != null) finishBody["thread"] = thread
            anyValue = client.post("/v1/files/finish", finishBody, timeout = 60)
        }
        if (encrypted == null) {
            val result = anyValue as Map<String, Any?>
            val files = result["files"] as? List<Any?>
            val entry = files?.firstOrNull() as? Map<String, Any?>
            // The id comes from the first entry of `files`, then from a top-level `id`, and is
            // otherwise empty; the plaintext path accepts the empty case.
            val fileID = (entry?.get("id") as? String) ?: (result["id"] as? String).orEmpty()
            return ChatUploaded(fileID = fileID, descriptor = null, message = result)
        }

        val result = anyValue as Map<String, Any?>
        val fileObj = result["file"] as? Map<String, Any?>
        val fileId = (fileObj?.get("id") as? String) ?: (result["id"] as? String).orEmpty()
        // A sealed message needs a relay id to point at, so the encrypted path requires one.
        if (fileId.isEmpty()) throw MeetError.Message("The relay did not keep the file.")
        // The descriptor records the plaintext name, type, size, hash and file key; `download` and
        // `listFiles` read these back by relay id.
        val descriptor = ChatFileDescriptor(
            fid = encrypted.fid,
            id = fileId,
            name = name,
            mime = type,
            size = encrypted.size,
            sha256 = encrypted.sha256,
            key = encrypted.key,
            clip = clip,
        )
        return ChatUploaded(fileID = fileId, descriptor = descriptor, message = null)
    } finally {
        cleanup?.delete()
    }
}

/** Stop an upload: cancel its task and drop its row. */
fun ChatStore.cancelUpload(id: String) {
    // Cancelling also sends `runUpload` through its cancellation branch. The row is removed here
    // right away rather than waiting for that.
    uploadTasks[id]?.cancel()
    uploadTasks.remove(id)
    uploads = uploads.filter { it.id != id }
}

// --- Open / save / preview ---

/** A file's local home: <files>/<account>/<id>/<name>. */
fun ChatStore.localURL(f: ChatFile): File {
    // Files are kept per account, so two accounts on one device never share a download.
    val namespaceDir = File(ChatStore.filesRoot, ChatLocalStore.namespace(me))
    // For example, the id "a/b" becomes the folder "a_b", and a name ".." becomes "file".
    return File(File(namespaceDir, localComponent(f.id, "_")), localComponent(f.name, "file"))
}

/** One path component: separators replaced, and empty, "." or ".." mapped to `fallback`. */
private fun localComponent(raw: String, fallback: String): String {
    val part = raw.replace("/", "_").replace(":", "_")
    return if (part.isEmpty() || part == "." || part == "..") fallback else part
}

/** A file's SHA-256 — streamed from disk in 1 MiB steps so a large download is
 *  never held in memory. */
suspend fun ChatStore.Companion.sha256Hex(url: File): String? {
    // The blocking read-and-hash runs on `Dispatchers.IO`; only the finished digest comes back.
    return withContext(Dispatchers.IO) {
        // Any read error yields null, which never matches an expected hash, so `download` fetches
        // the file again.
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            url.inputStream().use { stream ->
                val buf = ByteArray(1024 * 1024)
                while (true) {
                    val read = stream.read(buf)
                    if (read <= 0) break
                    digest.update(buf, 0, read)
                }
            }
            digest.digest().hex()
        } catch (e: Exception) {
            null
        }
    }
}

/** Download a file to local storage (`.part` -> rename, hash-verify). */
suspend fun ChatStore.download(f: ChatFile): File {
    val url = localURL(f)
    val fileDesc = e2ee.descriptor(f.id)
    // Size and hash of the finished (plaintext) file, used to skip a download
    // that is already on disk.
    val expectedSize: Long = fileDesc?.size ?: f.size
    val expectedSHA = (fileDesc?.sha256 ?: f.sha256).lowercase()
    // A file on disk is reused only when a hash is known and both the size and the hash match.
    if (expectedSHA.isNotEmpty()
        && url.isFile
        && url.length() == expectedSize
        && ChatStore.sha256Hex(url) == expectedSHA) return url

    val (client, token) = relay()
    // `localURL` always nests the file inside an id folder, so the parent exists.
    val dir = url.parentFile!!
    if (!dir.isDirectory && !dir.mkdirs())
        throw MeetError.Message("The file could not be saved.")

    val part = File(url.path + ".part")
    // Any `.part` file left by an earlier attempt is removed, so writes start from offset 0.
    part.delete()
    val digest = MessageDigest.getInstance("SHA-256")
    // This is a mutable holder that lambdas and the loop share.
    val totalWritten = longArrayOf(0)
    downloads = downloads + (f.id to 0.0)
    try {
        // The byte count the relay serves: for an encrypted file each full 64 KiB
        // frame carries 16 extra bytes, plus 16 for the last frame; a plaintext
        // file is served as is.
        val wireSize: Long = if (fileDesc != null)
            // For example, a 150000-byte file has 2 full frames (131104 bytes), plus 18928 bytes,
            // plus 16, for 150048. A 0-byte file is served as 16 bytes.
            fileDesc.size / 65536L * 65552L + fileDesc.size % 65536L + 16L
        else f.size
        val handle = withContext(Dispatchers.IO) {
            // `setLength(0)` truncates the file in case it already had content.
            RandomAccessFile(part, "rw").also { it.setLength(0L) }
        }
        try {
            handle.use { output ->
                while (totalWritten[0] < wireSize) {
                    val want = minOf(ChatStore.fileChunk.toLong(), wireSize - totalWritten[0])
                    val query = mapOf("session" to token, "id" to f.id, "offset" to totalWritten[0].toString(), "length" to want.toString())
                    val response = client.raw("GET", "/v1/files/get", query = query, timeout = 120)
                    val bs = response.data
                    // An empty reply ends the loop early; the length or hash checks that follow
                    // then reject the result.
                    if (bs.isEmpty()) break
                    withContext(Dispatchers.IO) {
                        output.write(bs)
                    }
                    digest.update(bs)
                    totalWritten[0] += bs.size
                    val doneSoFar = totalWritten[0]
                    // Progress runs from 0 to 1, for example 0.25 after 1 MiB of 4 MiB. The
                    // `maxOf` avoids dividing by zero.
                    downloads = downloads + (f.id to (doneSoFar.toDouble() / maxOf(wireSize, 1)))
                }
            }
        } catch (e: Throwable) {
            // Any failure, cancellation included, removes the partial file before rethrowing.
            part.delete()
            throw e
        }

        if (fileDesc != null) {
            // Decrypt the downloaded ciphertext into the destination file.
            try {
                withContext(Dispatchers.IO) {
                    // Decryption writes the plaintext to `url`, and any failure except
                    // cancellation becomes one generic message.
                    ChatFileCrypto.decryptFile(part, fileDesc, url, dir)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw MeetError.Message("This message could not be verified")
            } finally {
                part.delete()
            }
        } else {
            val got = digest.digest().hex()
            // The plaintext must match the listed size exactly; the hash is checked only when the
            // relay supplied one.
            if (totalWritten[0] == f.size && (f.sha256.isEmpty() || got == f.sha256.lowercase())) {
                url.delete()
                // If renaming fails, the file is copied and the `.part` file is then removed.
                if (!part.renameTo(url)) {
                    part.copyTo(url, overwrite = true)
                    part.delete()
                }
            } else {
                part.delete()
                throw MeetError.Message("The file arrived damaged. Try again.")
            }
        }
    } finally {
        // The progress entry is cleared however the download ends.
        downloads = downloads - f.id
    }
    return url
}

/** List the files in a conversation. */
suspend fun ChatStore.listFiles(key: ChatConvKey): List<ChatFile> {
    val (client, token) = relay()
    val query = mutableMapOf("session" to token, "scope" to key.scope.name)
    // A direct conversation names its peer with "with", while every other scope names a "channel".
    query[if (key.scope == ChatConvKey.Scope.dm) "with" else "channel"] = key.target
    val result = client.get("/v1/files/list", query) as Map<String, Any?>
    val list = result["files"] as? List<Any?>
    // A sealed file's own name, type, size and clip are in its descriptor; the relay holds placeholders.
    return list?.mapNotNull { ChatFile.from(it) }
        ?.map { f -> e2ee.descriptor(f.id)?.let { f.copy(name = it.name, type = it.mime, size = it.size, clip = it.clip ?: f.clip) } ?: f }
        ?: emptyList()
}

/** Delete a file (sender or admin). */
suspend fun ChatStore.deleteFile(f: ChatFile, key: ChatConvKey) {
    val (client, token) = relay()
    val query = mapOf("session" to token, "id" to f.id)
    // The relay deletion runs first; if it throws, the messages and the local copy stay untouched.
    client.post("/v1/files/delete", query)
    // The file is removed from every loaded message in this conversation that references it.
    for (entry in messages(key)) {
        if (entry.files.any { it.id == f.id }) {
            update(key, entry.id) { m -> m.files = m.files.filter { it.id != f.id } }
        }
    }
    // This removes the file's whole id folder, including any leftover `.part` file.
    localURL(f).parentFile?.deleteRecursively()
}

/** Whether the local user may delete `f` (their own file, or any as an admin). */
fun ChatStore.canDelete(f: ChatFile): Boolean = f.from == me || (model?.isAdmin?.value ?: false)

/**
 * 1 MiB is the default upload chunk and the length of each download request.
 */
val ChatStore.Companion.fileChunk: Int get() = 1024 * 1024
/**
 * 4 GiB, which is 4294967296 bytes.
 */
val ChatStore.Companion.maxUploadBytes: Long get() = 4096L * 1024 * 1024
/**
 * 10 MiB.
 */
val ChatStore.Companion.previewLimit: Int get() = 10 * 1024 * 1024
