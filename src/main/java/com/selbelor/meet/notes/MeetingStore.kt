/*
 * Keeps each meeting record in its own file: the record is JSON-encoded, sealed with AES-GCM under
 * the key from MeetingKey, and written as a 12-byte nonce followed by ciphertext and 16-byte tag.
 * saveMeeting and deleteMeeting reach a file through meetingFile, so a given id always maps to the
 * same name. loadMeetings reverses the sealing for each .json file, drops any it cannot read, and
 * returns the rest newest first by started.
 */
package com.selbelor.meet.notes

import com.selbelor.meet.core.Store
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json

/** Meeting notes: encrypted JSON files under Store.dir/meetings (AES-GCM, the meeting-note key). */
object MeetingStore {
    /**
     * ignoreUnknownKeys lets files carrying extra fields still decode.
     */
    internal val json = Json {
        ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true
    }

    /**
     * Each access builds the File and calls mkdirs, so the directory exists before any read or
     * write.
     */
    val meetingsDir: File get() = File(Store.dir, "meetings").also { it.mkdirs() }

    private fun meetingFile(id: String): File {
        // Only letters, digits and hyphens survive, so an id cannot add path separators; "a/b-1"
        // becomes "ab-1".
        val safe = id.filter { it.isLetterOrDigit() || it == '-' }
        return File(meetingsDir, "$safe.json")
    }

    fun saveMeeting(record: MeetingRecord) {
        val bytes = json.encodeToString(record).encodeToByteArray()
        // A fresh nonce for every save; with a 128-bit tag length, doFinal appends a 16-byte tag.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val sealed = try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(MeetingKey.key(), "AES"), GCMParameterSpec(128, nonce))
            c.doFinal(bytes)
        } catch (f: MeetingKey.Failure) { throw f } catch (e: Exception) { throw MeetingKey.Failure.Seal() }
        val out = nonce + sealed                     // AES.GCM combined = nonce | ciphertext | tag
        val f = meetingFile(record.id)
        // Atomic: write a temp file then rename.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeBytes(out)
        // If the rename fails, the old file is deleted and the rename retried once; on a second
        // failure the temp file is removed and an IOException is thrown.
        if (!tmp.renameTo(f)) {
            f.delete()
            if (!tmp.renameTo(f)) { tmp.delete(); throw IOException("The file could not be written.") }
        }
    }

    fun loadMeetings(): List<MeetingRecord> {
        // Without a key the list is empty rather than an error.
        val key = try { MeetingKey.key() } catch (e: Exception) { return emptyList() }
        return meetingsDir.listFiles()
            ?.filter { it.extension == "json" }
            ?.mapNotNull { f ->
                try {
                    val combined = f.readBytes()
                    // Anything shorter than nonce plus tag, 28 bytes, cannot decrypt and is
                    // skipped.
                    if (combined.size < 12 + 16) return@mapNotNull null
                    val c = Cipher.getInstance("AES/GCM/NoPadding")
                    // The IV is the first 12 bytes; doFinal checks the tag and throws on mismatch,
                    // which the catch turns into a skip.
                    c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, combined, 0, 12))
                    val plain = c.doFinal(combined, 12, combined.size - 12)
                    json.decodeFromString<MeetingRecord>(plain.decodeToString())
                } catch (e: Exception) { null }      // skip an undecryptable file
            }
            ?.sortedByDescending { it.started }
            ?: emptyList()
    }

    fun deleteMeeting(id: String) {
        meetingFile(id).delete()
    }
}
