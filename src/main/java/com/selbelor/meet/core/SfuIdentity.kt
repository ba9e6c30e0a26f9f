package com.selbelor.meet.core

/**
 * SFU participant identity handling: an identity is either a bare peer ID or `"<principal>|<peer>"`.
 */
object SfuIdentity {

    /** Recover the peer from an SFU participant identity. A bare identity IS the peer. A
     *  `<principal>|<peer>` identity yields the peer only when it carries exactly one `|` and
     *  [principalOf] the peer, lowercased, equals the lowercased prefix; otherwise null. */
    fun peer(identity: String, principalOf: (String) -> String): String? {
        if (identity.isEmpty()) return null
        // Splitting at the first bar, "a|b|c" leaves "b|c", which the next check rejects.
        val bar = identity.indexOf('|') // first index
        // A bare identity is returned without any principal check.
        if (bar < 0) return identity // bare identity == peer
        val publisher = identity.substring(0, bar).lowercase()
        val rest = identity.substring(bar + 1)
        if (publisher.isEmpty() || rest.isEmpty() || rest.contains('|')) return null
        // Both sides are lowercased, so the match ignores case, e.g. "Alice|p1" passes when
        // principalOf("p1") is "alice".
        if (principalOf(rest).lowercase() != publisher) return null
        return rest
    }

    /**
     * Render a peer ID as the SFU participant identity. [Format.peer] returns the peer ID verbatim;
     * [Format.legacy] returns `"<principal>|<peer>"`.
     */
    fun participant(peer: String, principal: String, format: Format): String =
        if (format == Format.peer) peer else "$principal|$peer"

    /** How the SFU stamps participant identity. [peer] = bare peer ID; [legacy] = `"<principal>|<peerId>"`. */
    enum class Format {
        /** The participant `identity` IS the peer ID verbatim. */
        peer,

        /** `"<principal>|<peerId>"`. */
        legacy;

        companion object {
            /** Determine the identity format from a grant dictionary: `"identity": "peer"` -> [peer];
             *  anything else -> [legacy]. */
            fun of(any: Any?): Format {
                val dict = dictOf(any)
                // A missing dictionary or "identity" key falls back to legacy.
                return if (dict?.let { str(it, "identity") } == "peer") peer else legacy
            }
        }
    }
}
