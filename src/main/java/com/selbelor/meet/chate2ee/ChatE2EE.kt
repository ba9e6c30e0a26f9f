/*
 * Supplies the shared primitives of end-to-end encrypted chat: domain strings, length-prefixed
 * canonical encodings, identifier derivation and validation, padding, HKDF key derivation and
 * AES-GCM sealing. Derived values are hashes over lp-encoded field lists that start with a domain
 * string, so separate uses of the same fields never produce equal input bytes. A message goes
 * through pad, then aesGcmSeal. On the way back it goes through aesGcmOpen, then unpad. The
 * SecureRandom behind randomBytes and newMid is a single instance shared by every caller.
 */
package com.selbelor.meet.chate2ee

import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.PrivateKey
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Domain separators, canonical byte encodings and AES-GCM seal/open for end-to-end encrypted chat.
 */
object ChatE2EE {
    // Domain separators.
    const val CATCHUP = "lucid-meet-chat-catchup-v1"
    const val DCK = "lucid-meet-chat-dck-v1"
    const val FILE = "lucid-meet-chat-file-v1"
    const val MKEY = "lucid-meet-chat-key-v1"
    const val MSG = "lucid-meet-chat-msg-v1"
    const val MSGSIG = "lucid-meet-chat-sig-v1"
    const val SET = "lucid-meet-chat-set-v1"
    const val SHARE = "lucid-meet-chat-share-v1"
    const val SHARESIG = "lucid-meet-chat-sharesig-v1"
    const val MEMBER = "lucid-meet-chat-member-v1"
    const val WRAP = "lucid-meet-chat-wrap-v1"
    const val WRAPSIG = "lucid-meet-chat-wrapsig-v1"
    const val AIHISTORY = "lucid-meet-ai-history-v1"

    /**
     * Length in bytes of keys from hkdf and of the hex-checked hashes. It fits in one HMAC-SHA384
     * output of 48 bytes.
     */
    const val keyBytes = 32
    /**
     * One less than the largest bucket, which leaves room for the 0x80 marker that pad appends.
     */
    const val maxPayload = 65535
    const val nonceBytes = 12
    const val pointBytes = 97
    const val tagBytes = 16

    /**
     * Orders strings by their unsigned UTF-8 bytes rather than by String.compareTo, so every ASCII
     * character sorts before any non-ASCII one.
     */
    val byteOrder: Comparator<String> = Comparator { a, b -> compareBytes(s(a), s(b)) }

    // Padded envelope lengths.
    val buckets: List<Int> = listOf(256, 1024, 4096, 16384, 65536)

    /**
     * Identifies a position by sequence number and hash.
     */
    class Head(val seq: Long, val hash: ByteArray) {
        // Compares hash contents because ByteArray equality is by identity. hashCode below follows
        // the same rule.
        override fun equals(other: Any?): Boolean =
            other is Head && other.seq == seq && other.hash.contentEquals(hash)

        override fun hashCode(): Int = seq.hashCode() * 31 + hash.contentHashCode()
        override fun toString(): String = "Head(seq=$seq, hash=${hex(hash)})"

        companion object {
            // Sequence 0 with 32 zero bytes.
            val none: Head
                get() = Head(0L, ByteArray(32))
        }
    }

    /**
     * Each field gets a 4-byte big-endian length prefix, so ["a","bc"] and ["ab","c"] encode
     * differently. For example, ["ab"] becomes 00 00 00 02 61 62.
     */
    fun lp(fields: List<ByteArray>): ByteArray {
        val out = ByteBuffer.allocate(fields.sumOf { 4 + it.size })
        for (f in fields) {
            out.putInt(f.size)
            out.put(f)
        }
        return out.array()
    }

    fun s(str: String): ByteArray = str.toByteArray(Charsets.UTF_8)

    /**
     * Eight bytes, big-endian.
     */
    fun u64(x: Long): ByteArray {
        return ByteBuffer.allocate(8).putLong(x).array()
    }

    fun hex(d: ByteArray): String {
        val chars = CharArray(d.size * 2)
        for ((i, b) in d.withIndex()) {
            val x = b.toInt() and 0xff
            chars[i * 2] = hexDigits[x ushr 4]
            chars[i * 2 + 1] = hexDigits[x and 0xf]
        }
        return String(chars)
    }

    /**
     * Accepts only lowercase digits, so "AB" returns null. Odd byte counts and any non-hex byte
     * also return null.
     */
    fun unhex(h: String): ByteArray? {
        val b = h.toByteArray(Charsets.UTF_8)
        if (b.size % 2 != 0) return null
        val out = ByteArray(b.size / 2)
        for (i in out.indices) {
            val hi = unhexValue(b[i * 2])
            val lo = unhexValue(b[i * 2 + 1])
            if (hi < 0 || lo < 0) return null
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    fun b64(d: ByteArray): String = Base64.getEncoder().encodeToString(d)

    fun unb64(s: String): ByteArray? {
        // Rejects unpadded Base64 before decoding. Decoder errors become null instead of escaping.
        if (s.length % 4 != 0) return null
        return try {
            Base64.getDecoder().decode(s)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Rejects peer keys that are not exactly pointBytes long, or that P384.publicKey turns down.
     * The ECDH secret is then run through hkdf with the caller's info bytes.
     */
    fun wrapKey(mine: PrivateKey, theirs: ByteArray, info: ByteArray): ByteArray {
        // P-384 ECDH, then HKDF over the shared secret.
        if (theirs.size != pointBytes) throw ChatE2EEError("bad key size")
        val pk = P384.publicKey(theirs) ?: throw ChatE2EEError("bad key")
        return hkdf(P384.sharedSecret(mine, pk), info)
    }

    fun sha256(d: ByteArray): ByteArray = java.security.MessageDigest.getInstance("SHA-256").digest(d)

    fun sha384(d: ByteArray): ByteArray = java.security.MessageDigest.getInstance("SHA-384").digest(d)

    fun isHex(h: String, bytes: Int): Boolean = h.length == bytes * 2 && unhex(h) != null

    val zeroHash: ByteArray
        get() = ByteArray(32)

    fun validPrincipal(p: String): Boolean {
        // Nonempty, bytes in [a-z0-9.!#$%&'*+/=?^_`{|}~-@]. Case is not folded.
        val b = p.toByteArray(Charsets.UTF_8)
        // Checks bytes, not characters, so uppercase letters and all non-ASCII text are refused.
        if (b.isEmpty()) return false
        for (c in b) {
            if (c in 'a'.code..'z'.code || c in '0'.code..'9'.code || principalExtra.contains(c)) continue
            return false
        }
        return true
    }

    fun isGuestPrincipal(principal: String): Boolean {
        // 'guest-' + 16 hex + '@guest.invalid' over the lowercased principal.
        val p = principal.lowercase()
        if (!(p.startsWith("guest-") && p.endsWith("@guest.invalid"))) return false
        // Guards the substring call. "guest-" is 6 characters and "@guest.invalid" is 14, so a
        // valid principal is 36 characters long.
        if (p.length < 6 + 14) return false
        val mid = p.substring(6, p.length - 14)
        if (mid.length != 16) return false
        for (c in mid) {
            val hex = c in '0'..'9' || c in 'a'..'f'
            if (!hex) return false
        }
        return true
    }

    fun isGuestSerial(sr: String): Boolean {
        // 'f' followed by 64 lowercase hex characters.
        val b = sr.toByteArray(Charsets.UTF_8)
        // 65 bytes, which is the prefix "f" plus 64 hex characters. Any multi-byte character fails
        // here.
        if (b.size != (1 + 32) + 32) return false
        if (!sr.startsWith("f")) return false
        if (!isHex(sr.substring(1), 32)) return false
        return sr == sr.lowercase()
    }

    fun compareBytes(a: ByteArray, b: ByteArray): Int {
        val n = minOf(a.size, b.size)
        for (i in 0 until n) {
            val av = a[i].toInt() and 0xff
            val bv = b[i].toInt() and 0xff
            if (av != bv) return av - bv
        }
        // When one array is a prefix of the other, the shorter one sorts first, so "a" sorts
        // before "ab".
        return a.size - b.size
    }

    fun byteLess(a: String, b: String): Boolean = compareBytes(s(a), s(b)) < 0

    fun byteSorted(list: List<String>): List<String> = list.sortedWith(byteOrder)

    fun pad(payload: ByteArray): ByteArray {
        if (payload.size > maxPayload) throw ChatE2EEError("payload too large")
        // The 0x80 marker takes one byte. A 300-byte payload therefore needs 301 bytes and goes
        // into the 1024 bucket, while a 65535-byte payload fills the 65536 bucket exactly.
        val need = payload.size + 1
        val target = buckets.firstOrNull { it >= need } ?: throw ChatE2EEError("payload too large")
        val out = ByteArray(target)
        payload.copyInto(out)
        out[payload.size] = 0x80.toByte()
        return out
    }

    fun unpad(padded: ByteArray): ByteArray {
        var i = padded.size - 1
        // Strips trailing zeros back to the marker. Zero bytes at the end of the payload survive
        // because they sit before the 0x80.
        while (i >= 0 && padded[i].toInt() == 0) i--
        if (i < 0 || (padded[i].toInt() and 0xff) != 0x80) throw ChatE2EEError("bad padding")
        return padded.copyOfRange(0, i)
    }

    /**
     * Example: for a="bob@x" and b="alice@x", byteLess(b, a) is true, so "alice@x" is hashed first
     * whichever order the two are given in.
     */
    fun dmCid(a: String, b: String): String {
        if (!validPrincipal(a) || !validPrincipal(b)) throw ChatE2EEError("bad principal")
        // Byte-ordered pair, so both participants derive the same cid.
        val (first, second) = if (byteLess(b, a)) b to a else a to b
        return "dm:" + hex(sha256(lp(listOf(s(first), s(second)))))
    }

    // AI history cid of a principal: "ai:" + hex(sha256(lp(AIHISTORY, principal))).
    fun aiCid(principal: String): String {
        if (!validPrincipal(principal)) throw ChatE2EEError("bad principal")
        return "ai:" + hex(sha256(lp(listOf(s(AIHISTORY), s(principal)))))
    }

    fun isAiCid(cid: String): Boolean = cid.startsWith("ai:") && isHex(cid.substring(3), 32)

    // Returns "dm", "ai", "ch" or "room", or null for a malformed cid.
    fun cidKind(cid: String): String? = when {
        // Requires exactly 64 lowercase hex characters after the prefix.
        cid.startsWith("dm:") -> if (isHex(cid.substring(3), 32)) "dm" else null
        cid.startsWith("ai:") -> if (isAiCid(cid)) "ai" else null
        // More than three code points means the channel name after "ch:" is not empty.
        cid.startsWith("ch:") -> if (cid.codePointCount(0, cid.length) > 3) "ch" else null
        cid.startsWith("room:") -> {
            val rest = cid.substring(5)
            val c = rest.indexOf(':')
            // "room:r:s" passes. "room::s" fails because c is 0, and "room:r:" fails because it
            // ends with a colon.
            if (c > 0 && !cid.endsWith(":")) "room" else null
        }
        else -> null
    }

    // An ai: cid only accepts the principal it was derived from; senders on an "apps." domain are refused.
    fun aiSenderOK(cid: String, from: String): Boolean {
        // Cids that are not ai: put no limit on the sender.
        if (!isAiCid(cid)) return true
        // Takes the text after the last '@', or the whole string if there is no '@'.
        val dom = from.split("@").last()
        if (dom.startsWith("apps.")) return false
        // An invalid sender principal makes aiCid throw, and that is treated as a refusal.
        val created = runCatching { aiCid(from) }.getOrNull() ?: return false
        return created == cid
    }

    // ai: cids take only ai and delete kinds; every other cid rejects ai.
    fun kindAllowed(cid: String, kind: ChatKind): Boolean =
        if (isAiCid(cid)) kind == ChatKind.ai || kind == ChatKind.delete else kind != ChatKind.ai

    fun channelCid(channel: String): String = "ch:$channel"

    fun roomCid(room: String, stay: String): String = "room:$room:$stay"

    /**
     * Sixteen random bytes, which give 32 lowercase hex characters.
     */
    fun newMid(): String = hex(randomBytes(16))

    fun randomBytes(n: Int): ByteArray {
        val b = ByteArray(n)
        random.nextBytes(b)
        return b
    }

    fun hkdf(ikm: ByteArray, info: ByteArray): ByteArray {
        // HKDF (RFC 5869) with HMAC-SHA384, zero salt, single expand block.
        val fixedSalt = ByteArray(32)
        val h = Mac.getInstance("HmacSHA384")
        h.init(SecretKeySpec(fixedSalt, "HmacSHA384"))
        val prk = h.doFinal(ikm)

        val mac = Mac.getInstance("HmacSHA384")
        mac.init(SecretKeySpec(prk, "HmacSHA384"))
        mac.update(info)
        // Only block T(1) is computed, so the output is at most 48 bytes. Truncating to keyBytes
        // gives 32.
        mac.update(0x01)
        return mac.doFinal().copyOf(keyBytes)
    }

    /**
     * The JCE cipher returns the ciphertext followed by the 16-byte tag, which is the layout
     * aesGcmOpen expects.
     */
    fun aesGcmSeal(plain: ByteArray, key: ByteArray, nonce: ByteArray, aad: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(tagBytes * 8, nonce))
        c.updateAAD(aad)
        return c.doFinal(plain)
    }

    fun aesGcmOpen(sealed: ByteArray, key: ByteArray, nonce: ByteArray, aad: ByteArray): ByteArray {
        // Input shorter than a tag cannot hold one, so it fails before a cipher is created.
        if (sealed.size < tagBytes) throw ChatE2EEError("cannot decrypt")
        try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(tagBytes * 8, nonce))
            c.updateAAD(aad)
            return c.doFinal(sealed)
        } catch (e: GeneralSecurityException) {
            // One opaque error for every failure.
            throw ChatE2EEError("cannot decrypt")
        }
    }

    // Devices sorted by the bytes of principal + "\n" + device, hashed with the SET domain and count.
    fun setHash(devices: List<DeviceRef>): ByteArray {
        // Sorting makes the hash independent of list order. Duplicate entries are kept and
        // included in the count.
        val sorted = devices.sortedWith { x, y ->
            compareBytes(s(x.principal + "\n" + x.device), s(y.principal + "\n" + y.device))
        }
        // The count field together with per-field length prefixes keeps sets of different sizes
        // from colliding.
        val fields = mutableListOf(s(SET), u64(sorted.size.toLong()))
        for (ref in sorted) {
            fields.add(s(ref.principal))
            fields.add(s(ref.device))
        }
        return sha256(lp(fields))
    }

    /**
     * Encodes the on flag as the text "1" or "0" and ts as eight big-endian bytes, after the
     * CATCHUP domain.
     */
    fun catchUpBytes(room: String, stay: String, principal: String, device: String, on: Boolean, ts: Long): ByteArray =
        lp(listOf(s(CATCHUP), s(room), s(stay), s(principal), s(device), s(if (on) "1" else "0"), u64(ts)))

    private val principalExtra = ".!#$%&'*+/=?^_`{|}~-@".toByteArray(Charsets.UTF_8).toSet()

    private val hexDigits = "0123456789abcdef".toCharArray()

    private fun unhexValue(b: Byte): Int = when (b) {
        in '0'.code.toByte()..'9'.code.toByte() -> (b - '0'.code).toInt() // 0..9
        in 'a'.code.toByte()..'f'.code.toByte() -> (b - 'a'.code + 10).toInt() // 10..15
        else -> -1 // includes uppercase
    }

    // 2^53 - 1, JavaScript's Number.MAX_SAFE_INTEGER.
    const val maxCounter = 9007199254740991L

    /**
     * Valid range is 1 through 2^53 - 1 inclusive, so 0 and negative values are rejected.
     */
    fun validCounter(x: Long): Boolean = x >= 1 && x <= maxCounter

    private val random: SecureRandom = SecureRandom()

    @kotlinx.serialization.Serializable
    data class DeviceRef(val principal: String, val device: String)
}
