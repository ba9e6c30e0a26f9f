package com.selbelor.meet.notify

import com.selbelor.meet.chate2ee.CJSON
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.core.KeychainGroup
import com.selbelor.meet.core.SecureStore
import java.nio.ByteBuffer
import java.time.Instant
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

/**
 * The labels are fed into the HMAC and HKDF inputs below, so changing any one of them changes
 * every derived value.
 */
object PushSeal {
    /** Domain-separation labels — wire constants. */
    const val SEAL = "lucid-meet-push-seal-v1"
    const val CALL = "lucid-meet-call-v1"
    const val ORIGIN = "lucid-meet-push-origin-v1"

    private fun utf8Bytes(t: String) = ChatE2EE.s(t)

    /** One HMAC-SHA256 block. */
    private fun hmac(
        key: ByteArray,
        msg: ByteArray,
    ): ByteArray {
        // A fresh Mac is made on each call, so concurrent callers share no MAC state.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(msg)
    }

    /**
     * RFC 5869 HKDF-SHA256 with a zero salt, written out:
     * PRK = HMAC(0³², ikm), OKM = HMAC(PRK, info || 0x01). A 32-byte OKM is
     * a single T(1) block, so this IS the RFC expand — byte-identical to
     * HKDF<SHA256> for the one output block these keys need.
     */
    fun hkdf256(
        ikm: ByteArray,
        info: ByteArray,
    ): ByteArray {
        // A salt of 32 zero bytes is the RFC 5869 default salt (HashLen zeros) for SHA-256.
        val prk = hmac(ByteArray(32), ikm)
        // 0x01 is the T(1) block counter. HMAC-SHA256 output is already 32 bytes, so copyOf(32)
        // keeps it whole.
        return hmac(prk, info + byteArrayOf(0x01)).copyOf(32)
    }

    /** `sk` fingerprint: the first 8 hex chars of SHA-256(public key). */
    fun keyID(publicRaw: ByteArray): String = ChatE2EE.hex(ChatE2EE.sha256(publicRaw)).take(8)

    /** info = lp("lucid-meet-push-seal-v1", channel, deviceID, sk, epk, pubkey). */
    fun info(
        channel: PushChannel,
        device: String,
        sk: String,
        eph: ByteArray,
        seal: ByteArray,
    ): ByteArray = ChatE2EE.lp(
        listOf(
            utf8Bytes(SEAL),
            utf8Bytes(channel.rawValue),
            utf8Bytes(device),
            utf8Bytes(sk),
            eph,
            seal,
        ),
    )

    /**
     * origin = first 16 bytes of HMAC-SHA256(personKey, lp(ORIGIN, channel,
     * sk, s)).
     */
    fun origin(
        personKey: ByteArray,
        channel: PushChannel,
        sk: String,
        s: String,
    ): ByteArray =
        hmac(
            personKey,
            ChatE2EE.lp(
                listOf(
                    utf8Bytes(ORIGIN),
                    utf8Bytes(channel.rawValue),
                    utf8Bytes(sk),
                    utf8Bytes(s),
                ),
            ),
        ).copyOf(16)

    /** Constant-time check that [o] is the origin for this receipt. */
    fun originOK(
        o: String,
        personKey: ByteArray,
        channel: PushChannel,
        sk: String,
        s: String,
    ): Boolean {
        // hex, exactly 16 bytes — the FORM is checked too.
        if (personKey.size != 32 || !ChatE2EE.isHex(o, 16)) return false
        val supplied = ChatE2EE.unhex(o) ?: return false
        val want = origin(personKey, channel, sk, s)
        // OR-ing every byte difference with no early exit keeps the time spent independent of
        // where the first mismatch falls.
        var diff = 0
        for (i in 0 until minOf(supplied.size, want.size)) {
            diff = diff or (supplied[i].toInt() xor want[i].toInt())
        }
        // The size is compared after the loop. The isHex(o, 16) check already makes supplied 16
        // bytes, matching want.
        return diff == 0 && supplied.size == want.size
    }

    /**
     * Open one rider arm (`eph(65) || nonce(12) || ct || tag(16)` — eph and
     * tag binding via info) and canonically decode the inner JSON. The eph is
     * checked to be a VALID P-256 point first — [P256.sharedSecret] decodes it
     * internally, and an invalid point must surface as
     * [PushSealError.Reason.badSeal], never as a raw key-agreement error.
     * The open is length-checked BEFORE anything is decrypted.
     */
    @Throws(PushSealError::class)
    fun open(
        s: String,
        channel: PushChannel,
        device: String,
        key: PushSealKey,
    ): PushInner {
        // Base64 that fails to decode is reported as badSeal, not wrongLength.
        val box = ChatE2EE.unb64(s) ?: throw PushSealError(PushSealError.Reason.badSeal)
        // The fixed offsets below rely on this exact length having been checked before any slicing
        // or decryption.
        if (box.size != channel.sealedLength) {
            throw PushSealError(PushSealError.Reason.wrongLength)
        }
        // The layout is eph bytes 0..64, nonce bytes 65..76, and ciphertext with its tag from byte
        // 77 to the end.
        val eph = box.copyOfRange(0, 65)
        val nonce = box.copyOfRange(65, 77)
        val ct = box.copyOfRange(77, box.size)
        if (P256.publicKey(eph) == null) throw PushSealError(PushSealError.Reason.badSeal)
        // The same info bytes feed both the HKDF and the open. Channel, device, sk, eph and the
        // recipient public key are therefore all bound to the result.
        val i = info(channel, device, key.sk, eph, key.publicRaw)
        val secret = hkdf256(key.sharedSecret(eph), i)
        // keep the decrypt and the unpad DISTINCT: only real AEAD no-match
        // reports badSeal; a wrong padded length or a failure inside the
        // padding parser is badPadding. Both bucket to no-seal on the wire.
        val opened =
            try {
                ChatE2EE.aesGcmOpen(ct, secret, nonce, i)
            } catch (e: Exception) {
                throw PushSealError(PushSealError.Reason.badSeal)
            }
        val unpadded =
            (if (opened.size == channel.paddedLength) runCatching { ChatE2EE.unpad(opened) }.getOrNull() else null)
                ?: throw PushSealError(PushSealError.Reason.badPadding)
        val cjson =
            try {
                // Input that is not canonical JSON counts as badSeal.
                CJSON.decodeCanonical(unpadded)
            } catch (e: Exception) {
                throw PushSealError(PushSealError.Reason.badSeal)
            }
        val inner = PushInner(cjson)
        // The device is also in info. Here the decoded dev field must equal it as well.
        if (inner.dev != device) throw PushSealError(PushSealError.Reason.wrongDevice)
        return inner
    }

    /** Which kinds each receipt channel accepts. Pure. */
    fun kindOK(
        k: String,
        channel: PushChannel,
        category: String?,
    ): Boolean =
        when (channel) {
            PushChannel.voip -> k == "call" || k == "live"
            PushChannel.background -> k == "crl"
            PushChannel.alert ->
                when (category ?: "") {
                    "msg" -> k == "msg"
                    "call" -> k == "call" || k == "live"
                    "missed" -> k == "missed"
                    "mtg" -> k == "invite" || k == "update" || k == "cancel"
                    else -> false
                }
        }

    /** Opaque, non-reversible name tag: first 16 bytes of HMAC-SHA256(personKey, k ‖ id). */
    fun tag(
        personKey: ByteArray,
        k: String,
        id: String,
    ): String = ChatE2EE.hex(hmac(personKey, utf8Bytes(k + id)).copyOf(16))

    /**
     * The installed chat-E2EE person key, or null when the secure store is
     * not installed or holds no such key.
     */
    fun personKey(): ByteArray? =
        try {
            // Only IllegalStateException, raised when the store is not installed, maps to null.
            // Other exceptions propagate.
            SecureStore.shared.data("com.selbelor.LucidMeet.chat-e2ee", KeychainGroup.SharedItem.pushThreadKey.rawValue)
        } catch (e: IllegalStateException) {
            null
        }

    /**
     * Opaque, non-reversible, STABLE conversation id: the first 16 bytes of
     * HMAC-SHA256(personKey, text), as hex. Untrusted — grouping only.
     */
    fun threadID(personKey: ByteArray, text: String): String =
        ChatE2EE.hex(hmac(personKey, utf8Bytes(text)).copyOf(16))

    /**
     * The call identity for a meeting: the first 16 bytes of
     * SHA-256("lucid-meet-call-v1" ‖ inviteID), with the version-8 and
     * variant bits set. Both persons derive the SAME UUID from the shared
     * invite.
     */
    fun callUUID(inviteID: String): UUID {
        val digest = ChatE2EE.sha256(utf8Bytes(CALL + inviteID)).copyOf(16)
        // This sets the version nibble to 8, so byte 6 becomes 1000xxxx.
        digest[6] = ((digest[6].toInt() and 0x0F) or 0x80).toByte()
        // This sets the RFC 4122 variant, so byte 8 becomes 10xxxxxx.
        digest[8] = ((digest[8].toInt() and 0x3F) or 0x80).toByte()
        val bb = ByteBuffer.wrap(digest)
        // ByteBuffer is big-endian by default, so bytes 0–7 form the most significant long and
        // bytes 8–15 the least.
        return UUID(bb.getLong(), bb.getLong())
    }

    /**
     * Stale-push rule at the edge: a millisecond timestamp more than 1 hour
     * away from [now] is stale. [now] is passed in — this function must not
     * read a clock.
     */
    fun stale(
        ts: Long,
        now: Instant,
    ): Boolean = abs(ts.toDouble() / 1000.0 - now.seconds) > 3600
}
