package com.selbelor.meet.core

import java.net.URI

/** An SFU grant: the WSS URL to open, the token to open it with, and its [expires] value. */
data class SfuGrant(val url: String, val token: String, val expires: Double) {
    companion object {
        /** Parse `url`/`token`/`expires` from a wire dictionary. Returns `null` when the URL is missing,
         *  unparseable, not `wss` or has no host, or when the token is missing or empty. */
        fun from(any: Any?): SfuGrant? {
            val d = dictOf(any) ?: return null
            val url = str(d, "url") ?: return null
            // The token is only handed to a wss URL with a host; any other scheme is refused.
            val uri = try {
                // A malformed URL makes the URI constructor throw; that is reported as no grant
                // rather than propagated.
                URI(url)
            } catch (e: Exception) {
                return null
            }
            // Scheme is null for a relative URL; lowercasing lets "WSS" pass too.
            if (uri.scheme?.lowercase() != "wss") return null
            val host = uri.host
            if (host.isNullOrEmpty()) return null
            val token = str(d, "token")
            if (token.isNullOrEmpty()) return null
            return SfuGrant(url, token, StageNumber.double(d["expires"]))
        }
    }
}
