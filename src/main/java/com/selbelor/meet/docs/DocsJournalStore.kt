package com.selbelor.meet.docs

import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.core.SecureStore
import com.selbelor.meet.core.Store
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json

// ONE FILE holds the journal of every docs conversation, sealed with
// AES-GCM under a device key kept in SecureStore. A corrupt or missing
// file reads as an empty journal.
class DocsJournalStore(val url: File, key: ByteArray) {
    companion object {
        val shared: DocsJournalStore by lazy {
            // The key is created the first time the store is opened,
            // then read back. A missing or wrong-sized key is replaced.
            val store = SecureStore.shared
            val existing = store.data(group, keyAccount)
            // 32 bytes selects AES-256. Any other stored length is discarded and a new key is
            // saved.
            val key = if (existing != null && existing.size == 32) {
                existing
            } else {
                val fresh = ChatE2EE.randomBytes(32)
                store.setData(fresh, group, keyAccount)
                fresh
            }
            DocsJournalStore(File(Store.dir, fileName), key)
        }

        const val fileName = "chat-docs-journal.sealed"
        private const val group = "com.selbelor.LucidMeet.chat-e2ee"
        private const val keyAccount = "docs-journal-key"
        private val authData = "chat-docs-journal".encodeToByteArray()
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

        // Output is the 12-byte nonce followed by the ciphertext and tag.
        private fun seal(plain: ByteArray, key: ByteArray): ByteArray {
            // Each seal draws a fresh random nonce, because GCM must not reuse a nonce under the
            // same key.
            val nonce = ChatE2EE.randomBytes(12)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // The label is authenticated but not stored. A blob sealed under another label fails
            // to open here.
            cipher.updateAAD(authData)
            return nonce + cipher.doFinal(plain)
        }

        // Absent file == empty state. A corrupt or truncated file must
        // not wedge a reboot, so a bad open is an empty journal, never
        // a throw.
        private fun read(url: File, key: ByteArray): DocsJournalState =
            try {
                val blob = url.readBytes()
                // A valid blob holds at least a 12-byte nonce plus a 16-byte tag, so 28 bytes.
                // Anything shorter is treated as corrupt.
                if (blob.size < 28) throw IOException("short")
                val nonce = blob.copyOfRange(0, 12)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                cipher.updateAAD(authData)
                // doFinal checks the tag. A wrong key, a different label or any changed byte
                // throws, and the catch turns that into an empty journal.
                val plain = cipher.doFinal(blob, 12, blob.size - 12)
                json.decodeFromString(DocsJournalState.serializer(), plain.decodeToString())
            } catch (e: Exception) {
                DocsJournalState()
            }
    }

    /**
     * A private copy means later changes to the caller's array cannot alter the sealing key.
     */
    private var key: ByteArray = key.copyOf()

    var state: DocsJournalState = read(url, this.key)
        private set

    @Synchronized
    fun doc(id: String): DocsDocJournal = state.docs[id] ?: DocsDocJournal()

    @Synchronized
    fun update(id: String, change: (DocsDocJournal) -> Unit) {
        // change edits a deep copy. state is assigned only after write succeeds, so a throwing
        // write leaves memory matching the file on disk.
        val next = state.deepCopy()
        val d = next.docs[id] ?: DocsDocJournal()
        change(d)
        next.docs[id] = d
        write(next)
        state = next
    }

    // Forget one conversation's journal entry.
    @Synchronized
    fun remove(id: String) {
        // An absent id is a no-op and skips a disk write.
        if (state.docs[id] == null) return
        val next = state.deepCopy()
        next.docs.remove(id)
        write(next)
        state = next
    }

    // Erase this device's copy of the docs journal. Deletes the file and
    // replaces the sealing key, so the old bytes are unreadable from this
    // disk. The fresh key keeps the store usable.
    @Synchronized
    fun wipe() {
        // In-memory state is cleared first, so reads see an empty journal even if a delete fails.
        state = DocsJournalState()
        url.delete()
        File(url.path + ".tmp").delete()
        val fresh = ChatE2EE.randomBytes(32)
        SecureStore.shared.setData(fresh, group, keyAccount)
        key = fresh
    }

    private fun write(s: DocsJournalState) {
        val encoded = json.encodeToString(DocsJournalState.serializer(), s).encodeToByteArray()
        val blob = seal(encoded, key)
        val dir = url.absoluteFile.parentFile ?: throw IOException("no folder")
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot make the folder")
        // Stage, fsync, atomic-rename to the real name, then fsync the
        // folder so the new directory entry survives a power cut. The JVM
        // cannot fsync a directory directly, so it opens the dir and
        // forces it, best-effort.
        val tmp = File(url.path + ".tmp")
        // Clears any leftover temp file from an interrupted write.
        tmp.delete()
        try {
            FileOutputStream(tmp).use { out ->
                out.write(blob)
                out.fd.sync()
            }
        } catch (e: IOException) {
            tmp.delete()
            throw e
        }
        try {
            // With ATOMIC_MOVE a reader sees either the old file or the new one, whole. Where the
            // move cannot be atomic it throws, and the temp file is removed.
            Files.move(tmp.toPath(), url.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: Exception) {
            tmp.delete()
            throw IOException("cannot put the journal in place", e)
        }
        try {
            FileChannel.open(dir.toPath(), StandardOpenOption.READ).use { it.force(true) }
        } catch (e: Exception) {
            // Best effort: the journal file is already in place.
        }
    }
}
