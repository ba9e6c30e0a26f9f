/*
 * Seals file contents as a series of 64 KiB chunks under one key. Each chunk gets a nonce built
 * from its index and associated data that binds the file id, the index and a final-chunk flag.
 * encrypt and decrypt work on whole arrays. decryptFile streams into a temp file and moves it to
 * the destination only after the length and SHA-256 checks against the ChatFileDescriptor pass.
 */
package com.selbelor.meet.chate2ee

import java.io.File
import java.security.MessageDigest

object ChatFileCrypto {
    const val chunk = 65_536
    /**
     * A sealed full chunk is chunk plus the 16 bytes that each seal adds.
     */
    const val sealedChunk = 65_552

    // 4 zero bytes followed by the 64-bit chunk index
    fun nonce(i: Long): ByteArray = ByteArray(4) + ChatE2EE.u64(i)

    fun aad(fid: String, index: Long, last: Boolean): ByteArray {
        return ChatE2EE.lp(listOf(
            ChatE2EE.s("lucid-meet-chat-file-v1"),
            ChatE2EE.s(fid),
            ChatE2EE.u64(index),
            ChatE2EE.s(if (last) "1" else "0"),
        ))
    }

    fun sealChunk(plain: ByteArray, key: ByteArray, fid: String, index: Long, last: Boolean): ByteArray {
        return ChatE2EE.aesGcmSeal(plain, key, nonce(index), aad(fid, index, last))
    }

    fun openChunk(sealed: ByteArray, key: ByteArray, fid: String, index: Long, last: Boolean): ByteArray {
        // Anything shorter cannot hold the tag, and every failure to open becomes one generic
        // error.
        if (sealed.size < 16) throw ChatE2EEError("file chunk truncated")
        return try {
            ChatE2EE.aesGcmOpen(sealed, key, nonce(index), aad(fid, index, last))
        } catch (e: Exception) {
            throw ChatE2EEError("file chunk could not be verified")
        }
    }

    fun encrypt(plain: ByteArray, key: ByteArray, fid: String): ByteArray {
        val out = java.io.ByteArrayOutputStream(plain.size + 16 * (plain.size / chunk + 1))
        var index = 0L
        var offset = 0
        while (true) {
            val end = minOf(offset + chunk, plain.size)
            // Because the test uses <, input whose length is an exact multiple of chunk, including
            // empty input, ends with an extra empty sealed chunk. For example, 65,536 bytes seal
            // to 65,552 + 16.
            val last = plain.size - offset < chunk
            out.write(sealChunk(plain.copyOfRange(offset, end), key, fid, index, last))
            if (last) break
            index++
            offset = end
        }
        return out.toByteArray()
    }

    fun decrypt(stream: ByteArray, descriptor: ChatFileDescriptor): ByteArray {
        // every full chunk carries a 16-byte tag, and the final (possibly empty) chunk does too
        val expected = descriptor.size / chunk.toLong() * sealedChunk + descriptor.size % chunk + 16
        // For example, size 100 expects 116 bytes and size 65,536 expects 65,568. Any other length
        // is rejected before any chunk is opened.
        if (stream.size.toLong() != expected) throw ChatE2EEError("file size does not match")
        val out = java.io.ByteArrayOutputStream(descriptor.size.toInt())
        var index = 0L
        var offset = 0
        while (true) {
            // A remainder shorter than sealedChunk is the final chunk, which matches how encrypt
            // set the flag.
            val last = stream.size - offset < sealedChunk
            val end = offset + if (last) stream.size - offset else sealedChunk
            out.write(openChunk(stream.copyOfRange(offset, end), descriptor.key, descriptor.fid, index, last))
            if (last) break
            offset += sealedChunk
            index++
        }
        val plain = out.toByteArray()
        if (plain.size.toLong() != descriptor.size || ChatE2EE.hex(ChatE2EE.sha256(plain)) != descriptor.sha256) {
            throw ChatE2EEError("file could not be verified")
        }
        return plain
    }

    fun decryptFile(source: File, descriptor: ChatFileDescriptor, destination: File, tempDir: File) {
        val temp = File(tempDir, "lm-${ChatE2EE.newMid()}")
        try {
            val hash = MessageDigest.getInstance("SHA-256")
            val length = source.length()
            var cipherBytes = 0L
            var plainBytes = 0L
            source.inputStream().buffered().use { input ->
                temp.outputStream().use { output ->
                    var index = 0L
                    var done = false
                    while (!done) {
                        val sealed = input.readNBytes(sealedChunk)
                        cipherBytes += sealed.size
                        // A short read marks the final chunk, which mirrors encrypt's layout.
                        done = sealed.size < sealedChunk
                        val plain = openChunk(sealed, descriptor.key, descriptor.fid, index, done)
                        hash.update(plain)
                        output.write(plain)
                        plainBytes += plain.size
                        index++
                    }
                }
            }
            // The ciphertext count must also equal the file length taken before reading.
            if (cipherBytes != length || plainBytes != descriptor.size || ChatE2EE.hex(hash.digest()) != descriptor.sha256) {
                throw ChatE2EEError("file could not be verified")
            }
            destination.delete()
            // If the rename fails, the file is copied instead, and the finally block removes the
            // temp file in either case.
            if (!temp.renameTo(destination)) temp.copyTo(destination, overwrite = true)
        } finally {
            temp.delete()
        }
    }
}
