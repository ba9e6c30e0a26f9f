/*
 * Builds, serializes and opens signed, encrypted chat envelopes. seal checks the fields, pads and
 * encrypts a CJSON payload under a per-message key derived from the session key, signs a digest of
 * the associated data with the nonce and ciphertext, and returns the envelope; dict and from
 * convert envelopes to and from a wire map. open works in reverse, in a fixed order: shape checks,
 * signature, decryption, unpadding and then per-kind payload validation. The conversation id,
 * sender principal and message id are not stored in the envelope, so both sides must pass the same
 * values for the associated data and the key to match.
 */
package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.JSONSerialization

/**
 * All fields are mutable and hold wire values as received; nothing validates them until checkShape
 * runs inside open or signatureOK.
 */
class ChatEnvelope(
    var d: String,
    var sr: String,
    var e: Long,
    var c: Long,
    var pe: Long,
    var pc: Long,
    var k: ChatKind,
    var r: String,
    var s: Long,
    var t: String,
    var q: String,
    var a: Boolean,
    var ls: Long,
    var lh: ByteArray,
    var n: ByteArray,
    var x: ByteArray,
    var g: String
) {
    /**
     * v is not a constructor parameter, so envelopes built by from and seal always start with v =
     * 1, and only a later assignment can make checkShape reject the version.
     */
    var v: Long = 1L

    /**
     * Rebuilt from ls and lh on every read, so it reflects any later change to those fields.
     */
    val head: ChatE2EE.Head
        get() = ChatE2EE.Head(ls, lh)

    /**
     * Fills in the envelope's own fields for the companion aad; the three arguments come from the
     * caller because the envelope does not carry them.
     */
    fun aad(cid: String, fromP: String, mid: String): ByteArray {
        return aad(
            cid = cid,
            fromP = fromP,
            fromD = d,
            sr = sr,
            e = e,
            c = c,
            pe = pe,
            pc = pc,
            mid = mid,
            kind = k,
            ref = r,
            s = s,
            t = t,
            q = q,
            a = a,
            head = head
        )
    }

    // 校验信封结构与签名，然后解密并按 kind 校验负载。
    fun open(
        key: ByteArray,
        cid: String,
        fromP: String,
        mid: String,
        verify: (String, ByteArray) -> Boolean
    ): CJSON {
        // Shape checks run first, so a malformed envelope is rejected before the verify callback
        // or any cryptography is invoked.
        checkShape(cid, fromP)
        val a = aad(cid, fromP, mid)
        // The signature covers the associated data, the nonce and the ciphertext, and it is
        // checked before decryption, so an altered envelope is refused without the key being
        // tried.
        if (!verify(g, sigBytes(a, n, x))) {
            throw ChatE2EEError("bad signature")
        }
        // Any exception from the cipher, such as a tag mismatch caused by a wrong key, changed
        // associated data or altered ciphertext, is reported as the single error "cannot decrypt".
        val body = try {
            ChatE2EE.aesGcmOpen(x, messageKey(key, cid, mid, k), n, a)
        } catch (_: Exception) {
            throw ChatE2EEError("cannot decrypt")
        }
        // The body is unpadded before canonical decoding, which undoes the pad applied in seal.
        val p = CJSON.decodeCanonical(ChatE2EE.unpad(body))
        // 按 kind 校验解密后的负载。
        ChatPayload.validate(p, k)
        return p
    }

    /**
     * Returns false instead of throwing when checkShape fails for any reason, including the
     * encoding and rules errors; it never decrypts.
     */
    fun signatureOK(cid: String, fromP: String, mid: String, verify: (String, ByteArray) -> Boolean): Boolean {
        if (runCatching { checkShape(cid, fromP) }.isFailure) {
            return false
        }
        return verify(g, sigBytes(aad(cid, fromP, mid), n, x))
    }

    // 校验信封字段、计数与发送方身份，不合规时抛出 ChatE2EEError。
    private fun checkShape(cid: String, fromP: String) {
        if (v != 1L) {
            throw ChatE2EEError("bad envelope")
        }
        if (!ChatE2EE.validCounter(e) || !ChatE2EE.validCounter(c)) {
            throw ChatE2EEError("bad envelope")
        }
        if (!ChatE2EE.validPrincipal(fromP)) {
            throw ChatE2EEError("bad envelope")
        }
        // The 12-byte nonce rule matches the nonce length that seal generates by default.
        if (!ChatE2EE.isHex(d, 8) || n.size != 12 || x.size < 16) {
            throw ChatE2EEError("bad envelope")
        }
        // 序号与计数须在 0..2^53-1 之内。
        if (lh.size != 32 || ls !in 0L..9_007_199_254_740_991L) {
            throw ChatE2EEError("bad envelope")
        }
        if (s !in 0L..9_007_199_254_740_991L || sr.isEmpty()) {
            throw ChatE2EEError("bad envelope")
        }
        if (pe !in 0L..9_007_199_254_740_991L
            || pc !in 0L..9_007_199_254_740_991L) {
            throw ChatE2EEError("bad envelope")
        }
        // Only the first counter may point back to earlier values: c = 2 with pe = 3 and pc = 4
        // throws here, while c = 1 passes this check with any pe and pc.
        if (c != 1L && (pe != 0L || pc != 0L)) {
            throw ChatE2EEError("bad envelope")
        }
        // pe 与 pc 须同时为 0 或同时非 0。
        if ((pe == 0L) != (pc == 0L)) {
            throw ChatE2EEError("bad envelope")
        }
        // Because a pe of 0 must also be below e, an envelope with e = 0 always fails here; with e
        // = 5, pe = 4 passes and pe = 5 fails.
        if (pe >= e) {
            throw ChatE2EEError("bad envelope")
        }
        // 会话不允许该 kind 时报 encoding 错误。
        if (!ChatE2EE.kindAllowed(cid, k)) {
            throw ChatE2EEError("encoding")
        }
        // 访客身份须与访客 serial 一致；非访客 serial 不得为 65 字节。
        if (ChatE2EE.isGuestPrincipal(fromP) != ChatE2EE.isGuestSerial(sr)) {
            throw ChatE2EEError("encoding")
        }
        if (!ChatE2EE.isGuestSerial(sr)) {
            // toByteArray encodes as UTF-8, so the limit applies to encoded bytes: 65 ASCII
            // characters fail, and so do fewer characters whose UTF-8 form is 65 bytes long.
            if (sr.toByteArray().size == 65) {
                throw ChatE2EEError("encoding")
            }
        }
        // Any error that checkRef throws propagates out of checkShape, and in signatureOK it
        // becomes false.
        ChatPayload.checkRef(k, r)
        // The AI sender rule is checked last, so a message that breaks several rules reports bad
        // envelope or encoding before rules.
        if (!ChatE2EE.aiSenderOK(cid, fromP)) {
            throw ChatE2EEError("rules")
        }
    }

    /**
     * linkedMapOf keeps the insertion order shown here; the byte fields are converted to text, lh
     * as hex and n and x as base64, and from reads them back through bytes32 and unb64.
     */
    val dict: Map<String, Any>
        get() = linkedMapOf(
            "v" to v,
            "d" to d,
            "sr" to sr,
            "e" to e,
            "c" to c,
            "pe" to pe,
            "pc" to pc,
            "k" to k.rawValue,
            "r" to r,
            "s" to s,
            "t" to t,
            "q" to q,
            "a" to a,
            "ls" to ls,
            "lh" to ChatE2EE.hex(lh),
            "n" to ChatE2EE.b64(n),
            "x" to ChatE2EE.b64(x),
            "g" to g
        )

    /**
     * Byte arrays are compared by content, not by identity, so separately decoded copies with the
     * same bytes compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is ChatEnvelope &&
            v == other.v &&
            d == other.d &&
            sr == other.sr &&
            e == other.e &&
            c == other.c &&
            pe == other.pe &&
            pc == other.pc &&
            k == other.k &&
            r == other.r &&
            s == other.s &&
            t == other.t &&
            q == other.q &&
            a == other.a &&
            ls == other.ls &&
            lh.contentEquals(other.lh) &&
            n.contentEquals(other.n) &&
            x.contentEquals(other.x) &&
            g == other.g
    }

    override fun hashCode(): Int {
        // lh, n and x are left out of the hash; it stays consistent with equals because equal
        // envelopes still agree on every listed field.
        return listOf(v, d, sr, e, c, pe, pc, k, r, s, t, q, a, ls, g).hashCode()
    }

    companion object {
        // 由会话密钥经 HKDF 派生单条消息密钥。
        fun messageKey(k: ByteArray, cid: String, mid: String, kind: ChatKind): ByteArray {
            // The key depends on cid, mid and kind, so each message gets its own key, and an
            // envelope whose kind or id has been changed derives a different key and fails
            // decryption.
            return ChatE2EE.hkdf(
                k,
                ChatE2EE.lp(
                    listOf(
                        ChatE2EE.s("lucid-meet-chat-key-v1"),
                        ChatE2EE.s(cid),
                        ChatE2EE.s(mid),
                        ChatE2EE.s(kind.rawValue)
                    )
                )
            )
        }

        fun aad(
            cid: String,
            fromP: String,
            fromD: String,
            sr: String,
            e: Long,
            c: Long,
            pe: Long,
            pc: Long,
            mid: String,
            kind: ChatKind,
            ref: String,
            s: Long,
            t: String,
            q: String,
            a: Boolean,
            head: ChatE2EE.Head
        ): ByteArray {
            // Every field that checkShape and open rely on is bound here, including the head seq
            // and hash and the flag a as "1" or "0"; a change to any of them breaks both the GCM
            // tag and the signature.
            return ChatE2EE.lp(
                listOf(
                    ChatE2EE.s("lucid-meet-chat-msg-v1"),
                    ChatE2EE.s(cid),
                    ChatE2EE.s(fromP),
                    ChatE2EE.s(fromD),
                    ChatE2EE.s(sr),
                    ChatE2EE.u64(e),
                    ChatE2EE.u64(c),
                    ChatE2EE.u64(pe),
                    ChatE2EE.u64(pc),
                    ChatE2EE.s(mid),
                    ChatE2EE.s(kind.rawValue),
                    ChatE2EE.s(ref),
                    ChatE2EE.u64(s),
                    ChatE2EE.s(t),
                    ChatE2EE.s(q),
                    ChatE2EE.s(if (a) "1" else "0"),
                    ChatE2EE.u64(head.seq),
                    head.hash
                )
            )
        }

        fun sigBytes(aad: ByteArray, nonce: ByteArray, x: ByteArray): ByteArray {
            // A SHA-384 digest of the associated data is signed rather than the data itself,
            // followed by the nonce and the ciphertext, so the verifier needs the same aad that
            // open rebuilds.
            return ChatE2EE.lp(listOf(ChatE2EE.s("lucid-meet-chat-sig-v1"), ChatE2EE.sha384(aad), nonce, x))
        }

        fun seal(
            payload: CJSON,
            key: ByteArray,
            cid: String,
            fromP: String,
            fromD: String,
            sr: String,
            mid: String,
            e: Long,
            c: Long,
            pe: Long,
            pc: Long,
            kind: ChatKind,
            ref: String,
            s: Long,
            t: String,
            q: String,
            a: Boolean,
            head: ChatE2EE.Head,
            nonce: ByteArray? = null,
            sign: (ByteArray) -> String
        ): ChatEnvelope {
            // 发送前校验信封字段，规则与 checkShape 对应。
            if (!ChatE2EE.validCounter(e) || !ChatE2EE.validCounter(c)
                || !ChatE2EE.validPrincipal(fromP)
            ) {
                throw ChatE2EEError("bad envelope fields")
            }
            if (c != 1L && (pe != 0L || pc != 0L)) {
                throw ChatE2EEError("bad envelope fields")
            }
            if (!ChatE2EE.kindAllowed(cid, kind)) {
                throw ChatE2EEError("encoding")
            }
            if (!ChatE2EE.aiSenderOK(cid, fromP)) {
                throw ChatE2EEError("rules")
            }
            // The payload is validated before encryption, using the same ChatPayload.validate that
            // open applies after decryption.
            ChatPayload.validate(payload, kind)
            val body = ChatE2EE.pad(payload.encoded())
            val aadBytes = aad(cid, fromP, fromD, sr, e, c, pe, pc, mid, kind, ref, s, t, q, a, head)
            // A nonce supplied by the caller is used as given; otherwise 12 fresh random bytes are
            // drawn, the length that checkShape demands.
            val nonceBytes = nonce ?: ChatE2EE.randomBytes(12)
            val box = ChatE2EE.aesGcmSeal(body, messageKey(key, cid, mid, kind), nonceBytes, aadBytes)
            // The sign callback receives the same sigBytes layout that open passes to verify, and
            // its string result is stored as g.
            val signature = sign(sigBytes(aadBytes, nonceBytes, box))
            return ChatEnvelope(
                d = fromD,
                sr = sr,
                e = e,
                c = c,
                pe = pe,
                pc = pc,
                k = kind,
                r = ref,
                s = s,
                t = t,
                q = q,
                a = a,
                ls = head.seq,
                lh = head.hash,
                n = nonceBytes,
                x = box,
                g = signature
            )
        }

        fun from(value: Any?): ChatEnvelope? {
            // Accepts either an already decoded map or JSON text that is parsed into one; any
            // other input yields null.
            val rawDict: Map<String, Any?>? = ChatWire.dict(value) ?: ChatWire.text(value)?.let { s ->
                JSONSerialization.dictionary(ChatE2EE.s(s))
            }
            val d = rawDict ?: return null
            // Any missing or mistyped field returns null rather than throwing, and only version 1
            // is accepted.
            val version = ChatWire.uint(d["v"])
            if (version == null || version != 1L) {
                return null
            }
            val deviceId = ChatWire.text(d["d"]) ?: return null
            val senderSerial = ChatWire.text(d["sr"]) ?: return null
            val epoch = ChatWire.uint(d["e"])
            if (epoch == null) {
                return null
            }
            val counter = ChatWire.uint(d["c"])
            if (counter == null) {
                return null
            }
            // pe, pc, s and ls are read with the extra true argument to uint, unlike e and c.
            val prevEpoch = ChatWire.uint(d["pe"], true)
            if (prevEpoch == null) {
                return null
            }
            val prevCounter = ChatWire.uint(d["pc"], true)
            if (prevCounter == null) {
                return null
            }
            val kind = ChatKind.of(ChatWire.text(d["k"])) ?: return null
            val ref = ChatWire.text(d["r"]) ?: return null
            val sequence = ChatWire.uint(d["s"], true)
            if (sequence == null) {
                return null
            }
            val topic = ChatWire.text(d["t"]) ?: return null
            val qualifier = ChatWire.text(d["q"]) ?: return null
            val flag = ChatWire.bool(d["a"]) ?: return null
            val headSeq = ChatWire.uint(d["ls"], true)
            if (headSeq == null) {
                return null
            }
            // Lengths and ranges are not checked here beyond what the ChatWire and unb64 helpers
            // do; checkShape enforces them when the envelope is opened or checked.
            val headHash = ChatWire.text(d["lh"])?.let { ChatWire.bytes32(it) } ?: return null
            val nonce = ChatWire.text(d["n"])?.let { ChatE2EE.unb64(it) } ?: return null
            val ciphertext = ChatWire.text(d["x"])?.let { ChatE2EE.unb64(it) } ?: return null
            val signature = ChatWire.text(d["g"]) ?: return null
            // The version is not passed on, so the result keeps v = 1, which matches the only
            // version accepted above.
            return ChatEnvelope(
                d = deviceId,
                sr = senderSerial,
                e = epoch,
                c = counter,
                pe = prevEpoch,
                pc = prevCounter,
                k = kind,
                r = ref,
                s = sequence,
                t = topic,
                q = qualifier,
                a = flag,
                ls = headSeq,
                lh = headHash,
                n = nonce,
                x = ciphertext,
                g = signature
            )
        }
    }
}
