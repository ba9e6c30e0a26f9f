package com.selbelor.meet.core

/** One text in a thread: a [dir] of "out" or "in", a `status` (defaulting to `received` for inbound and
 *  `sent` for outbound), http(s) `media` links and an `error`. */
data class SmsMessage(
    val id: String, val dir: String, val text: String, val ts: Double, val status: String,
    val media: List<String> = emptyList(), val error: String = "",
) {
    val inbound: Boolean get() = dir == "in"
    /** Only outbound texts count as failed. */
    val failed: Boolean get() = !inbound && status == "failed"
    companion object {
        /** Parse one clean message from a wire dictionary; null when it has no id. */
        fun from(value: Any?): SmsMessage? {
            val d = value as? Map<String, Any?> ?: return null
            // An empty id is treated the same as a missing one.
            val id = str(d, "id")?.takeIf { it.isNotEmpty() } ?: return null
            // Anything other than "in", including a missing dir, counts as outbound.
            val dir = if (str(d, "dir") == "in") "in" else "out"
            // A missing ts becomes 0.0; non-string and non-http(s) media entries are dropped.
            return SmsMessage(id, dir, str(d, "text") ?: "", chatNumber(d["ts"]) ?: 0.0,
                str(d, "status") ?: (if (dir == "in") "received" else "sent"),
                (d["media"] as? List<*>)
                    ?.mapNotNull { (it as? String)?.takeIf { u -> u.startsWith("https://") || u.startsWith("http://") } }
                    .orEmpty(),
                str(d, "error") ?: "")
        }
        /**
         * Entries that fail to parse are skipped; a non-list gives an empty list.
         */
        fun list(value: Any?): List<SmsMessage> = (value as? List<*>)?.mapNotNull { from(it) }.orEmpty()
    }
}
