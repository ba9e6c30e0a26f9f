package com.selbelor.meet.chat

import com.selbelor.meet.chate2ee.CJSON
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.ChatE2EEError
import kotlin.math.abs

/** Short audio/video clip metadata. Key order k,d,w,tx; durationMs an
 * integer within the kind cap (audio <= 5 min, video <= 3 min); waveform is
 * exactly [waveformBytes] (64) amplitude bytes, base64 = the fixed
 * [waveformBase64Length] (88) characters; transcript at most
 * [transcriptMax] Unicode scalars when present and omitted when absent.
 */
class ChatClip private constructor(
    val kind: Kind,
    val durationMs: Int,
    /** Exactly [waveformBytes] amplitude bytes; [waveformBase64] derives
     * from them. */
    val waveform: ByteArray,
    /** At most [transcriptMax] scalars, or null (key omitted). */
    val transcript: String?,
) {
    enum class Kind(val rawValue: String) { audio("a"), video("v");
        companion object { fun of(raw: String?): Kind? = entries.firstOrNull { it.rawValue == raw } }
    }
    val waveformBase64: String get() = ChatE2EE.b64(waveform)
    val json: CJSON get() {
        val m = linkedMapOf<String, CJSON>(
            "k" to CJSON.str(kind.rawValue), "d" to CJSON.int(durationMs), "w" to CJSON.str(waveformBase64),
        )
        // The linked map keeps k, d, w, tx order; tx is added only when present.
        transcript?.let { m["tx"] = CJSON.str(it) }
        return CJSON.obj(m)
    }
    val plain: Map<String, Any> get() {
        val m = mutableMapOf<String, Any>(
            "k" to kind.rawValue, "d" to durationMs.toLong(), "w" to waveformBase64,
        )
        transcript?.let { m["tx"] = it }
        return m
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ChatClip) return false
        return kind == other.kind && durationMs == other.durationMs &&
            waveform.contentEquals(other.waveform) && transcript == other.transcript
    }

    /**
     * Content hashing of the waveform keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int =
        listOf(kind, durationMs, transcript).hashCode() * 31 + waveform.contentHashCode()

    override fun toString(): String =
        "ChatClip(kind=$kind, durationMs=$durationMs, transcript=${transcript})"

    companion object {
        const val audioMaxMs = 5 * 60 * 1000
        const val videoMaxMs = 3 * 60 * 1000
        fun maxMs(kind: Kind): Int = if (kind == Kind.audio) audioMaxMs else videoMaxMs
        const val transcriptMax = 4000
        const val waveformBytes = 64
        /**
         * 64 bytes make 22 base64 groups of 4 characters, 88 with padding.
         */
        const val waveformBase64Length = 88

        private fun scalars(s: String): Int = s.codePointCount(0, s.length)

        /** Validating initializer: null when any invariant fails, so an
         * invalid clip is never authored. Transcript is taken verbatim
         * (no trim). */
        fun of(kind: Kind, durationMs: Int, waveform: ByteArray, transcript: String?): ChatClip? {
            if (durationMs !in 1..maxMs(kind) || waveform.size != waveformBytes) return null
            if (transcript != null && scalars(transcript) > transcriptMax) return null
            // The array is copied, so later changes to the caller's array do not reach the clip.
            return ChatClip(kind, durationMs, waveform.copyOf(), transcript)
        }

        /** Maker for the recorder path: durationMs clamped into
         * [1, maxMs(kind)]; transcript trimmed and truncated to
         * [transcriptMax] scalars (empty -> key omitted). The waveform must
         * already be exactly [waveformBytes] bytes. */
        fun make(kind: Kind, durationMs: Int, waveform: ByteArray, transcript: String?): ChatClip? {
            // For example, 0 becomes 1 and audio at 400000 becomes 300000.
            val clamped = durationMs.coerceIn(1, maxMs(kind))
            // A transcript that is empty after trimming becomes null, so tx is omitted.
            val tx = transcript?.let { cutTranscript(it) }?.takeIf { it.isNotEmpty() }
            return of(kind, clamped, waveform, tx)
        }

        fun cutTranscript(text: String): String {
            val normalized = text.trim()
            if (scalars(normalized) <= transcriptMax) return normalized
            // Cutting by code point offset keeps a surrogate pair from being split at the limit.
            val end = normalized.offsetByCodePoints(0, transcriptMax)
            return normalized.substring(0, end)
        }

        /** Decode one waveform base64 field: `w` must be exactly
         * [waveformBase64Length] long (checked before decoding), canonical
         * (decode then re-encode to the identical string) and exactly
         * [waveformBytes] bytes. Null on any failure. */
        fun decodeWaveform(w: String): ByteArray? {
            if (ChatE2EE.s(w).size != waveformBase64Length) return null
            val bytes = ChatE2EE.unb64(w) ?: return null
            // Re-encoding must reproduce w exactly, so an encoding with stray padding bits is
            // rejected and each waveform has one text form.
            if (bytes.size != waveformBytes || ChatE2EE.b64(bytes) != w) return null
            return bytes
        }

        /** Parse the body leaf; a malformed leaf throws. */
        fun from(v: CJSON): ChatClip? {
            val bad = ChatE2EEError("payload: clip")
            val keys = v.keys.toSet()
            // Keys must include k, d and w and nothing beyond tx; unknown keys are rejected.
            if (!v.isObject || !keys.containsAll(setOf("k", "d", "w")) ||
                !setOf("k", "d", "w", "tx").containsAll(keys)
            ) throw bad
            val kind = Kind.of(v.get("k")?.text) ?: throw bad
            val ms = v.get("d")?.integer ?: throw bad
            // The range is checked on the Long before toInt, so a value past Int range cannot wrap
            // into range.
            if (ms !in 1..maxMs(kind).toLong()) throw bad
            val waveform = v.get("w")?.text?.let { decodeWaveform(it) } ?: throw bad
            // A tx that is present but not text throws rather than being read as absent.
            val tx = v.get("tx")?.let { it.text ?: throw bad }
            return of(kind, ms.toInt(), waveform, tx) ?: throw bad
        }

        /** Plain-map variant (no throw): any malformation returns null. */
        fun plain(value: Any?): ChatClip? {
            val m = value as? Map<*, *> ?: return null
            val keys = m.keys
            if (!keys.containsAll(setOf("k", "d", "w")) ||
                !setOf<Any?>("k", "d", "w", "tx").containsAll(keys)
            ) return null
            val kind = Kind.of(m["k"] as? String) ?: return null
            val ms = wholeNumber(m["d"]) ?: return null
            val w = m["w"] as? String ?: return null
            val waveform = decodeWaveform(w) ?: return null
            // A tx key holding null or a non-string returns null; only a missing key means no
            // transcript.
            val tx = if (m.containsKey("tx")) (m["tx"] as? String ?: return null) else null
            if (ms !in 1..maxMs(kind).toLong()) return null
            return of(kind, ms.toInt(), waveform, tx)
        }

        /** A whole number whose magnitude is below 1e15, else null. */
        fun wholeNumber(value: Any?): Long? {
            val n = value as? Number ?: return null
            val d = n.toDouble()
            // NaN fails the rint check and infinities fail the bound; below 1e15 a double holds
            // whole numbers exactly, so 2.0 passes and 2.5 does not.
            if (Math.rint(d) != d || abs(d) >= 1e15) return null
            return d.toLong()
        }
    }
}
