package com.selbelor.meet.chat

import com.selbelor.meet.chate2ee.CJSON
import java.time.Instant

/**
 * Forwarded-from reference. Two framings with identical fields:
 *
 * - plain — a map with the keys name, conv, ts, kind.
 * - sealed — a [CJSON] object with the keys n, c, ts, k.
 *
 * Decoding goes through the checked [plain]/[sealed] factories; the
 * constructor clips and clamps its inputs.
 */
class ChatForwardRef(name: String, conv: String, ts: Long, kind: String) {
    val name: String = clip(name)
    val conv: String = clip(conv)
    /**
     * Out-of-range values are clamped here, not rejected.
     */
    val ts: Long = ts.coerceIn(0, maxTS) // epoch ms
    /**
     * Any kind outside kinds falls back to "dm".
     */
    val kind: String = if (kind in kinds) kind else "dm"

    /** plain shape as a map. */
    val plain: Map<String, Any>
        get() = linkedMapOf(
            "name" to name, "conv" to conv, "ts" to ts, "kind" to kind)

    /** sealed shape with the fields n, c, ts, k. */
    val sealed: CJSON
        get() = CJSON.obj(
            "n" to CJSON.str(name), "c" to CJSON.str(conv),
            "ts" to CJSON.int(ts), "k" to CJSON.str(kind))

    /**
     * An empty conv drops the "in" clause.
     */
    val title: String
        get() = if (conv.isEmpty()) "Forwarded from $name"
                else "Forwarded from $name in $conv"

    /** Timestamp as an [Instant]. */
    val date: Instant get() = Instant.ofEpochMilli(ts)

    /**
     * Equality compares the stored values, after clipping and clamping.
     */
    override fun equals(other: Any?) =
        other is ChatForwardRef && other.name == name && other.conv == conv &&
            other.ts == ts && other.kind == kind
    override fun hashCode() = listOf(name, conv, ts, kind).hashCode()
    override fun toString() = "ChatForwardRef(name=$name, conv=$conv, ts=$ts, kind=$kind)"

    companion object {
        /** Max code points for name/conv. */
        const val limit = 100
        /** Max epoch ms (MaxSafeInteger). */
        const val maxTS: Long = 9007199254740991L
        val kinds = setOf("dm", "group", "channel", "room", "meeting")

        /**
         * Counts code points, so the cut never splits a surrogate pair; 101 code points keep the
         * first 100.
         */
        fun clip(s: String): String =
            if (s.codePointCount(0, s.length) <= limit) s
            else s.substring(0, s.offsetByCodePoints(0, limit))

        private fun checked(
            name: String?, conv: String?, ts: Long?, kind: String?,
        ): ChatForwardRef? {
            val n = name ?: return null
            val c = conv ?: return null
            val t = ts ?: return null
            val k = kind ?: return null
            // The factories reject out-of-range input instead of clamping it, so a decoded value
            // round-trips unchanged.
            if (t < 0 || t > maxTS || k !in kinds) return null
            if (n.codePointCount(0, n.length) > limit) return null
            if (c.codePointCount(0, c.length) > limit) return null
            return ChatForwardRef(n, c, t, k)
        }

        /** Checked plain-shape decode: exactly the four fields, no unknown
         *  keys, no fractional ts; bounds identical to [sealed]. */
        fun plain(value: Any?): ChatForwardRef? {
            val m = value as? Map<*, *> ?: return null
            // Exact key set: a missing or extra key yields null.
            if (m.keys != setOf("name", "conv", "ts", "kind")) return null
            val tsd = m["ts"] as? Number ?: return null
            // A ts of 12.5 is rejected, while 12.0 passes as 12.
            if (tsd.toDouble() != Math.rint(tsd.toDouble())) return null
            return checked(m["name"] as? String, m["conv"] as? String,
                tsd.toLong(), m["kind"] as? String)
        }

        /** Checked sealed-shape decode. null covers absent/unknown/malformed. */
        fun sealed(v: CJSON?): ChatForwardRef? {
            // Key order is ignored, but the key set must be exactly n, c, ts and k.
            if (v == null || !v.isObject || v.keys.toSet() != setOf("n", "c", "ts", "k"))
                return null
            return checked(v["n"]?.text, v["c"]?.text, v["ts"]?.integer, v["k"]?.text)
        }
    }
}
