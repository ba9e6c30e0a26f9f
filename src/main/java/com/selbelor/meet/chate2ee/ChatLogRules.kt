package com.selbelor.meet.chate2ee

/**
 * Injected state for log replay that lives outside the entries themselves.
 */
data class ChatLogRules(
    /** Resolves a signed `policy` hash to its OrgPolicy; null when unknown. */
    val policy: (ByteArray) -> OrgPolicy? = { null },
    /** The newest verified policy for the given key; null when none. */
    val newest: (String) -> OrgPolicy? = { null },
    /** Is this app one of the allowed AI apps? Default: no. */
    val isAIApp: (String) -> Boolean = { false },
    /** Number of entries kept so far. */
    var kept: Long = 0
) {
    companion object {
        /** Whether [named] may be accepted against [newest]: a newer policy or one
         *  with the same seq and hash is acceptable; an older one only outside the
         *  first verification and when both carry the same archive reference. */
        fun namesAcceptablePolicy(
            named: OrgPolicy,
            newest: OrgPolicy?,
            firstVerification: Boolean
        ): Boolean = when {
            // With no known newest policy, any named policy is accepted.
            newest == null -> true
            named.seq > newest.seq -> true
            // The same seq is accepted only for an identical hash.
            named.seq == newest.seq -> named.hash.contentEquals(newest.hash)
            // Older policies are refused on first verification; later they need a non-null
            // archiveRef equal to the newest one's.
            firstVerification -> false
            else -> named.archiveRef != null && named.archiveRef == newest.archiveRef
        }
    }
}
