/*
 * Turns a decrypted push seal object into typed fields, checking everything in the init block. The
 * fields v, ts, k, dev, from, conv and id are required, v must be 1 and ts must not be negative.
 * Any failure calls bad(), which throws PushSealError with reason badSeal. Missing optional fields
 * fall back to empty strings, zero or false. The nested env, wrap and phone objects are null when
 * absent, but a seal that has one in the wrong shape is rejected.
 */
package com.selbelor.meet.notify

import com.selbelor.meet.chate2ee.CJSON
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.core.JSONSerialization
import com.selbelor.meet.core.PhoneInvite

/**
 * The inner seal: sealed JSON, with an optional `wrap` rider.
 * Parsing validates the decrypted inner frame and throws [PushSealError] on any malformed field.
 */
class PushInner(c: CJSON) {
    val raw: CJSON = c
    val v: Int
    val k: String
    val dev: String
    val ts: Long
    val from: String
    val conv: String
    val id: String
    val thread: String               // "" = root
    val reply: Boolean
    val files: Int
    val enc: Boolean
    val env: Map<String, Any?>?      // envelope, when present
    val wrap: PushWrapRider?         // Meet rider
    val room: String
    val ringMsLeft: Long
    val others: Int
    val why: String
    val start: Long
    val end: Long
    val phone: PhoneInvite?          // call metadata; null otherwise

    init {
        if (!c.isObject) bad()
        val version = c["v"]?.integer ?: bad()
        // Only version 1 is accepted, and this is checked before any field is assigned.
        if (version != 1L) bad()
        val t = c["ts"]?.integer ?: bad()
        if (t < 0) bad()                // reject negative ts
        v = version.toInt()
        k = c["k"]?.text ?: bad()
        dev = c["dev"]?.text ?: bad()
        ts = t
        from = c["from"]?.text ?: bad()
        conv = c["conv"]?.text ?: bad()
        id = c["id"]?.text ?: bad()
        thread = c["thread"]?.text ?: ""
        reply = c["reply"]?.boolean ?: false
        files = (c["files"]?.integer ?: 0L).toInt()
        enc = c["enc"]?.boolean ?: false
        env = c["env"]?.let {
            if (!it.isObject) bad()
            JSONSerialization.dictionary(it.encoded()) ?: bad()
        }
        wrap = c["wrap"]?.let { w ->
            // Every rider field must be present and decode, else the whole seal is rejected.
            val eph = ChatE2EE.unb64(w["eph"]?.text ?: bad()) ?: bad()
            val blob = ChatE2EE.unb64(w["blob"]?.text ?: bad()) ?: bad()
            val hex = w["dck_sha256"]?.text ?: bad()
            // A hash that fails the isHex check with length 32 becomes null, so the elvis on the
            // next line rejects the seal.
            val sha = if (ChatE2EE.isHex(hex, 32)) ChatE2EE.unhex(hex) else null
            PushWrapRider(eph, blob, sha ?: bad())
        }
        room = c["room"]?.text ?: ""
        ringMsLeft = c["ring_ms_left"]?.integer ?: 0L
        others = (c["others"]?.integer ?: 0L).toInt()
        why = c["why"]?.text ?: ""
        // Negative start and end values are clamped rather than rejected, so -5 becomes 0, unlike
        // ts.
        start = maxOf(0L, c["start"]?.integer ?: 0L)
        end = maxOf(0L, c["end"]?.integer ?: 0L)
        phone = c["phone"]?.let {
            if (!it.isObject) bad()
            val number = it["number"]?.text ?: bad()
            if (number.isEmpty()) bad()
            // Only number is required and must be non-empty; kind defaults to "in", and name and
            // line default to "".
            PhoneInvite(it["kind"]?.text ?: "in", number, it["name"]?.text ?: "", it["line"]?.text ?: "")
        }
    }

    companion object {
        /**
         * The Nothing return type lets bad() act as the elvis fallback for a field of any type.
         */
        private fun bad(): Nothing = throw PushSealError(PushSealError.Reason.badSeal)
    }
}
