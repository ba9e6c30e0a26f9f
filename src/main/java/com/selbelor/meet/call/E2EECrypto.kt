/*
 * Builds the byte strings and sealed blobs for end-to-end encrypted calls on top of ChatE2EE
 * helpers. Each derived or signed input is a length-prefixed field list opened by a domain label,
 * so equal fields under different labels never produce equal bytes. Call keys are wrapped per
 * recipient with an ECDH-then-HKDF key and AES-GCM, and the same info bytes serve as derivation
 * input and authenticated data, so unwrap must be given matching info. Captions are sealed under a
 * key derived per sender and epoch, sent as an epoch:seq:base64 string, then parsed and opened.
 * Rosters and SDP fingerprint lines are sorted byte-wise before encoding, and signatures use ECDSA
 * with a hash chosen from the key size.
 */
package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.P384
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.crypto.CertInfo
import com.selbelor.meet.crypto.SecIdentity
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.interfaces.ECKey

/**
 * Native E2EE primitives for calls.
 *
 * Composition primitives (lp/s/u64/hkdf/aesGcm/ECDH) live in
 * [com.selbelor.meet.chate2ee.ChatE2EE]; this file holds only the call-scheme
 * wire formats (EPK/wrap/roster/caption/DTLS).
 */
object E2EECrypto {

    const val captionPrefix = ""

    // ----- primitives delegated to ChatE2EE -----

    fun lp(fields: List<ByteArray>): ByteArray = ChatE2EE.lp(fields)
    fun s(text: String): ByteArray = ChatE2EE.s(text)
    fun u64(x: Long): ByteArray = ChatE2EE.u64(x)

    // ----- ephemeral public keys -----

    fun epkBytes(room: String, stay: String, peer: String, epk: ByteArray): ByteArray =
        lp(listOf(s(""), s(room), s(stay), s(peer), epk))

    // ----- wrap / unwrap of call keys -----

    fun wrapInfo(
        room: String, stay: String, sender: String, recipient: String, epoch: Long
    ): ByteArray = lp(
        listOf(
            s("lucid-meet-e2ee-wrap-v2"), s(room),
            s(stay), s(sender), s(recipient), u64(epoch)
        )
    )

    /**
     * Refuses a peer key unless it is exactly epkBytes long and parses as a P-384 point, then runs
     * HKDF over the ECDH shared secret with info, so both sides reach the same wrapping key only
     * when room, stay, sender, recipient and epoch all match.
     */
    fun wrapKey(mine: PrivateKey, theirs: ByteArray, info: ByteArray): ByteArray {
        if (theirs.size != epkBytes) throw MeetError.Message("A call key has the wrong size.")
        val key = P384.publicKey(theirs) ?: throw MeetError.Message("A call key arrived damaged.")
        return ChatE2EE.hkdf(P384.sharedSecret(mine, key), info)
    }

    /**
     * The blob is the nonce followed by the GCM output; for a 32-byte call key that is 12 + 32 +
     * 16 = 60 bytes before base64, the exact length unwrap demands. A fresh random nonce per wrap
     * keeps two wraps under one wrapping key from sharing a nonce.
     */
    fun wrap(key: ByteArray, mine: PrivateKey, theirs: ByteArray, info: ByteArray): String {
        val wk = wrapKey(mine, theirs, info)
        val nonce = ChatE2EE.randomBytes(nonceBytes)
        val sealed = try {
            nonce + ChatE2EE.aesGcmSeal(key, wk, nonce, info)
        } catch (e: Exception) {
            throw MeetError.Message("Could not wrap the call key.")
        }
        return ChatE2EE.b64(sealed)
    }

    fun unwrap(blob: String, mine: PrivateKey, theirs: ByteArray, info: ByteArray): ByteArray {
        val data = ChatE2EE.unb64(blob)
        // The decoded length is checked before any key agreement, so short or padded blobs fail
        // with the same message as damaged keys.
        if (data == null || data.size != nonceBytes + keyBytes + tagBytes)
            throw MeetError.Message("A call key arrived damaged.")
        val wk = wrapKey(mine, theirs, info)
        // The first nonceBytes bytes are the nonce and the rest is ciphertext plus tag; info is
        // passed again as associated data.
        val key = ChatE2EE.aesGcmOpen(
            data.copyOfRange(nonceBytes, data.size), wk, data.copyOfRange(0, nonceBytes), info
        )
        if (key.size != keyBytes) throw MeetError.Message("A call key has the wrong size.")
        return key
    }

    fun randomKey(): ByteArray = ChatE2EE.randomBytes(keyBytes)

    // ----- caller roster -----

    /** Roster entries ordered by the UTF-8 bytes of their peer ids. */
    fun sorted(entries: List<E2EERosterEntry>): List<E2EERosterEntry> =
        entries.sortedWith { a, b ->
            // Byte-wise comparison, independent of locale and string collation.
            ChatE2EE.compareBytes(s(a.peer), s(b.peer))
        }

    /** Canonical signable roster bytes (domain `v2`, byte-sorted entries). */
    fun rosterBytes(
        room: String, stay: String, peer: String, seq: Long,
        entries: List<E2EERosterEntry>
    ): ByteArray {
        // Sorting first makes the encoding independent of the caller's list order; sortedWith is
        // stable, so entries with equal peer ids keep their input order.
        val sorted = this.sorted(entries)
        // The entry count precedes the entries and each entry adds exactly three fields, so the
        // signed bytes fix where every entry starts.
        val fields = mutableListOf<ByteArray>(
            s("lucid-meet-e2ee-roster-v2"), s(room),
            s(stay), s(peer), u64(seq),
            u64(sorted.size.toLong())
        )
        for (e in sorted) {
            fields.add(s(e.principal))
            fields.add(s(e.peer))
            fields.add(e.epkHash)
        }
        return lp(fields)
    }

    // ----- caption E2EE -----

    data class SealedCaption(val epoch: Long, val seq: Long, val sealed: ByteArray)

    /**
     * One caption key per sender and epoch: changing the epoch or the sender key gives an
     * unrelated key, so captions from an old epoch do not open under a new one.
     */
    fun captionKey(senderKey: ByteArray, room: String, stay: String, sender: String, epoch: Long): ByteArray =
        ChatE2EE.hkdf(
            senderKey, lp(
                listOf(
                    s("lucid-meet-e2ee-caption-key-v2"), s(room),
                    s(stay), s(sender), u64(epoch)
                )
            )
        )

    /**
     * Unlike the key, the associated data also covers seq, so a caption replayed under another
     * sequence number fails authentication.
     */
    fun captionAAD(room: String, stay: String, sender: String, epoch: Long, seq: Long): ByteArray =
        lp(
            listOf(
                s("lucid-meet-e2ee-caption-v2"), s(room),
                s(stay), s(sender), u64(epoch), u64(seq)
            )
        )

    /**
     * Seal one caption event as a [captionPrefix]`<epoch>:<seq>:<b64>` string.
     */
    fun sealCaption(
        text: String, senderKey: ByteArray, room: String, stay: String,
        sender: String, epoch: Long, seq: Long
    ): String {
        val key = captionKey(senderKey, room, stay, sender, epoch)
        val aad = captionAAD(room, stay, sender, epoch, seq)
        val nonce = ChatE2EE.randomBytes(nonceBytes)
        val sealed = try {
            nonce + ChatE2EE.aesGcmSeal(s(text), key, nonce, aad)
        } catch (e: Exception) {
            throw MeetError.Message("Could not encrypt the caption.")
        }
        /**
         * For example, epoch 3 and seq 17 give the prefix followed by 3:17: and then the base64 of
         * nonce plus ciphertext.
         */
        return "$captionPrefix$epoch:$seq:${ChatE2EE.b64(sealed)}"
    }

    /**
     * Split a sealed caption envelope into its parts, or null when the
     * string is plaintext or malformed.
     */
    fun parseCaption(text: String): SealedCaption? {
        if (!text.startsWith(captionPrefix)) return null
        val rest = text.substring(5)
        // The limit keeps everything after the second colon together as the payload.
        val parts = rest.split(":", limit = 3)
        if (parts.size != 3 || parts.any { it.isEmpty() }) return null
        // digits only, so signs and other characters are rejected
        if (!parts[0].all { it in '0'..'9' }) return null
        // toLongOrNull still fails on digit strings beyond Long range, such as a twenty-digit
        // epoch, giving null rather than an exception.
        val epoch = parts[0].toLongOrNull() ?: return null
        if (!parts[1].all { it in '0'..'9' }) return null
        val seq = parts[1].toLongOrNull() ?: return null
        val sealed = ChatE2EE.unb64(parts[2]) ?: return null
        // A usable blob holds at least a nonce and a tag, so 28 bytes is the floor and means empty
        // caption text.
        if (sealed.size < nonceBytes + tagBytes) return null
        return SealedCaption(epoch, seq, sealed)
    }

    /** Open one sealed caption, or null when it is tampered/stale/foreign. */
    fun openCaption(
        sealed: ByteArray, senderKey: ByteArray, room: String, stay: String,
        sender: String, epoch: Long, seq: Long
    ): String? {
        // Repeats the size check so bytes that did not come through parseCaption cannot make the
        // slicing below throw.
        if (sealed.size < nonceBytes + tagBytes) return null
        val key = captionKey(senderKey, room, stay, sender, epoch)
        val aad = captionAAD(room, stay, sender, epoch, seq)
        val plain = try {
            ChatE2EE.aesGcmOpen(
                sealed.copyOfRange(nonceBytes, sealed.size), key, sealed.copyOfRange(0, nonceBytes), aad
            )
        } catch (e: Exception) {
            // Any failure, such as a wrong key, epoch or seq or altered bytes, becomes null rather
            // than an exception.
            return null
        }
        // Strict UTF-8 so a corrupt stream cannot render as garbled text.
        return strictUTF8(plain)
    }

    /**
     * REPORT makes the decoder throw on bad sequences instead of inserting replacement characters;
     * the catch turns that into null.
     */
    private fun strictUTF8(b: ByteArray): String? = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(b)).toString()
    } catch (e: CharacterCodingException) {
        null
    }

    // ----- caller-signed roster: sign / verify / safety code -----

    private fun bits(key: PublicKey): Int =
        (key as? ECKey)?.params?.order?.bitLength() ?: 256

    /**
     * The hash follows the curve order's bit length, with 256 assumed for non-EC keys: a P-384 key
     * uses SHA384withECDSA, a P-256 key SHA256withECDSA.
     */
    private fun algorithm(key: PublicKey): String =
        if (bits(key) >= 384) "SHA384withECDSA" else "SHA256withECDSA"

    /** Sign with the identity's private key; returns the signature in base64. */
    fun sign(data: ByteArray, identity: SecIdentity): String {
        val key = identity.key
        return try {
            // The algorithm is taken from the identity's public key while signing uses its private
            // key, so verifying against the matching certificate picks the same algorithm.
            val sig = Signature.getInstance(algorithm(key.publicKey)).apply {
                initSign(key.privateKey); update(data)
            }.sign()
            ChatE2EE.b64(sig)
        } catch (e: Exception) {
            throw MeetError.Message("Could not sign with this phone's key.")
        }
    }

    fun verify(signature: String, data: ByteArray, cert: X509Certificate): Boolean =
        verify(signature, data, cert.publicKey)

    /** Verify a base64 signature against an EC public key. */
    fun verify(signature: String, data: ByteArray, key: PublicKey): Boolean {
        val sig = ChatE2EE.unb64(signature) ?: return false
        // Non-EC keys, base64 that does not decode and any exception from the signature engine are
        // all reported as false.
        if (key !is ECKey) return false
        return try {
            Signature.getInstance(algorithm(key)).apply {
                initVerify(key); update(data)
            }.verify(sig)
        } catch (e: Exception) {
            false
        }
    }

    /** First 16 hex chars of the SPKI SHA-256, uppercased and grouped in fours. */
    fun safetyCode(cert: X509Certificate): String {
        val info = try {
            CertInfo(cert)
        } catch (e: Exception) {
            // A certificate that CertInfo cannot read yields no code instead of an error.
            return ""
        }
        val digest = ChatE2EE.hex(ChatE2EE.sha256(info.spki)).uppercase()
        // Takes hex positions 0, 4, 8 and 12 of the 64-character digest, giving four groups such
        // as ABCD EF01 2345 6789.
        return (0 until 16 step 4).joinToString(" ") { digest.substring(it, it + 4) }
    }

    // ----- DTLS binding -----

    /**
     * The `a=fingerprint:` lines of one SDP, trimmed, empties dropped, and
     * byte-sorted.
     */
    fun fingerprints(sdp: String): List<String> =
        sdp.split(Regex(""))
            .asSequence()
            .filter { it.isNotEmpty() }
            .map { it.trim { c -> c == ' ' || c == '\t' || Character.getType(c) == 12 } }
            .filter { it.startsWith("a=fingerprint:") }
            .sortedWith { a, b -> ChatE2EE.compareBytes(s(a), s(b)) }
            .toList()

    /**
     * Bytes binding the SDP's DTLS fingerprints to the room, the sender
     * `from` and the recipient `to`.
     */
    fun dtlsBytes(room: String, from: String, to: String, sdp: String): ByteArray {
        val fields = mutableListOf<ByteArray>(
            s("lucid-meet-dtls-v2"), s(room),
            s(from), s(to)
        )
        // fingerprints has already sorted the lines, so two SDPs listing the same fingerprints in
        // different order bind to the same bytes.
        for (line in fingerprints(sdp)) fields.add(s(line))
        return lp(fields)
    }

    // ----- hex helpers -----

    fun hexData(hex: String): ByteArray? {
        // An odd-length string cannot map to whole bytes and is refused.
        if (hex.length % 2 != 0) return null
        val out = ByteArray(hex.length / 2)
        for (i in out.indices) {
            val v = hex.substring(i * 2, i * 2 + 2).toIntOrNull(16) ?: return null
            // A chunk with a leading minus parses to a negative number and is rejected; valid
            // chunks run 0 to 255, and toByte maps ff, for example, to -1.
            if (v < 0) return null
            out[i] = v.toByte()
        }
        return out
    }

    fun hex(data: ByteArray): String = ChatE2EE.hex(data)

    const val epkBytes = 97
    /**
     * Byte sizes used by the length checks above: a wrapped blob must total nonceBytes + keyBytes
     * + tagBytes.
     */
    const val keyBytes = 32
    const val nonceBytes = 12
    const val tagBytes = 16
    /** Ceiling for epoch numbers. */
    const val maxEpoch = 9_007_199_254_740_991L
}
