package com.selbelor.meet.core

/** One concurrently held call on the shared line. The `identity` is a stable per-call handle. */
data class PhoneCaller(
    val identity: String,
    val number: String,
    val name: String,
    val kind: String,
    val state: String,
) {
    companion object {
        /** Decodes a list of per-caller maps; entries without an `identity` are skipped. */
        fun list(value: Any?): List<PhoneCaller> {
            // A value that is not a list decodes to no callers rather than failing.
            val items = value as? List<*> ?: return emptyList()
            return items.mapNotNull { item ->
                val map = item as? Map<*, *> ?: return@mapNotNull null
                val identity = map["identity"] as? String
                // An empty identity is skipped like a missing one, because it cannot act as a
                // per-call handle.
                if (identity.isNullOrEmpty()) return@mapNotNull null
                // Missing or mistyped fields fall back to an empty number and name, kind "in" and
                // state "connected".
                PhoneCaller(
                    identity = identity,
                    number = map["number"] as? String ?: "",
                    name = map["name"] as? String ?: "",
                    kind = map["kind"] as? String ?: "in",
                    state = map["state"] as? String ?: "connected",
                )
            }
        }
    }
}
