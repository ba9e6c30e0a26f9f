/*
 * Builds admin queue entries from a loosely typed map, such as decoded JSON, filling absent fields
 * with empty strings, false or 0.0, and derives an id that joins kind and item id.
 */
package com.selbelor.meet.core

/**
 * One entry in the admin queue.
 */
data class AdminItem(
    val kind: String,
    val itemID: String,
    val principal: String,
    val name: String,
    val deviceLabel: String,
    val origin: String,
    val checkCode: String,
    val csrSHA256: String,
    val chain: Boolean,
    val ts: Double,
) {
    /** Unique across the combined queue. */
    val id: String get() = "$kind:$itemID"

    companion object {
        fun from(d: Map<String, Any?>): AdminItem {
            // An empty device_label counts as absent, so the older "label" key is used instead.
            val label = d.str("device_label") ?: ""
            // csr_sha256 is lowercased so hex digests compare regardless of case; ts is taken only
            // when it is already a Double, so an integer-typed value yields 0.0.
            return AdminItem(
                kind = d.str("kind") ?: "",
                itemID = d.str("id") ?: "",
                principal = d.str("principal") ?: "",
                name = d.str("name") ?: "",
                // Older entries carry the label under "label".
                deviceLabel = if (label.isEmpty()) d.str("label") ?: "" else label,
                origin = d.str("origin") ?: "",
                checkCode = d.str("check_code") ?: "",
                csrSHA256 = (d.str("csr_sha256") ?: "").lowercase(),
                chain = d.bool("chain") ?: false,
                ts = d["ts"] as? Double ?: 0.0,
            )
        }
    }
}
