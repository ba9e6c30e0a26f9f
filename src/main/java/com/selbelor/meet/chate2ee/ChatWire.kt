package com.selbelor.meet.chate2ee

/** Tolerant field accessors for decoded JSON: a malformed field returns null instead of
 *  throwing or defaulting so the caller can drop the item whole. */
object ChatWire {
    /** An integral JSON number up to 2^53 - 1; zero only when [allowZero]. */
    fun uint(v: Any?, allowZero: Boolean = false): Long? {
        val n = v as? Number ?: return null
        val x = n.toDouble()
        // NaN fails this check because NaN never equals itself. Infinity passes here and is
        // rejected by the range check below.
        if (x != kotlin.math.floor(x)) return null
        if (x < (if (allowZero) 0.0 else 1.0) || x > 9007199254740991.0) return null
        return n.toLong()
    }

    fun bool(v: Any?): Boolean? = v as? Boolean

    fun text(v: Any?): String? = v as? String

    fun texts(v: Any?): List<String>? {
        val a = v as? List<*> ?: return null
        // The return exits texts itself, so one non-string element makes the whole list null.
        return a.map { it as? String ?: return null }
    }

    fun dict(v: Any?): Map<String, Any?>? {
        // Only the Map type is checked; erased generics leave its keys unverified as strings.
        @Suppress("UNCHECKED_CAST")
        return v as? Map<String, Any?>
    }

    fun number(v: Any?): Double? = (v as? Number)?.toDouble()

    /** 32 bytes from hex, or null when the hex is not exactly 32 bytes. */
    fun bytes32(hex: String): ByteArray? = if (ChatE2EE.isHex(hex, 32)) ChatE2EE.unhex(hex) else null
}
