package com.selbelor.meet.chate2ee

/**
 * Shape checks for the signer policy's fields, which arrive as parsed JSON (maps, lists and
 * strings) rather than as CJSON. Every refusal is an [OrgPolicyError].
 */
internal object SignerShape {
    /** [raw] as a list of [low] to [limit] entries. */
    @Throws(OrgPolicyError::class)
    fun list(raw: Any?, what: String, limit: Int, low: Int = 0): List<Any?> {
        val items = raw as? List<*>
        if (items == null || items.size !in low..limit) {
            throw OrgPolicyError("$what must be a list of $low to $limit entries")
        }
        return items
    }

    /** [raw] as an object that carries only [allowed] keys and every [required] one. */
    @Throws(OrgPolicyError::class)
    fun keys(raw: Any?, allowed: List<String>, required: List<String>, what: String): Map<String, Any?> {
        val obj = ChatWire.dict(raw) ?: throw OrgPolicyError("$what must be an object")
        // As in OrgPolicyRules.keys: extra fields are reported before missing ones, each sorted by
        // byte order so the same input always gives the same message.
        val extra = (obj.keys - allowed.toSet()).sortedWith(ChatE2EE.byteOrder)
        if (extra.isNotEmpty()) throw OrgPolicyError("$what has unknown fields: ${extra.joinToString(", ")}")
        val missing = (required.toSet() - obj.keys).sortedWith(ChatE2EE.byteOrder)
        if (missing.isNotEmpty()) throw OrgPolicyError("$what needs ${missing.joinToString(", ")}")
        return obj
    }

    /** A certificate serial as the signer policy writes it: non-empty lower-case hex. */
    fun isSerial(s: String): Boolean = s.isNotEmpty() && s.all { it in '0'..'9' || it in 'a'..'f' }

    /** a sorts before b when their UTF-8 bytes are compared as unsigned bytes. */
    fun utf8Less(a: String, b: String): Boolean = ChatE2EE.compareBytes(ChatE2EE.s(a), ChatE2EE.s(b)) < 0

    /** Each entry sorts strictly after the one before it, so the list is sorted and has no repeats. */
    fun strictlyAscending(list: List<String>): Boolean = list.zipWithNext().all { (a, b) -> utf8Less(a, b) }
}
