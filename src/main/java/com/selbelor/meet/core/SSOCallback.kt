package com.selbelor.meet.core

import com.selbelor.meet.chate2ee.ChatE2EE
import java.net.URI

/** The app-owned private-scheme landing:
 *  `lucidmeet-sso://done?req=<requestID>&c=<codehex>`. This pure parser accepts only
 *  that redirect, the exact request id, and a 16-hex callback secret. */
object SSOCallback {
    const val scheme = "lucidmeet-sso"
    const val doneURI = "$scheme://done"

    /** The callback secret `c` if this URI is a well-formed SSO callback for `req`,
     *  null otherwise (unparsable URI, wrong scheme/host, malformed c, or a req mismatch). */
    fun code(url: String, req: String): String? {
        val u = try { URI(url) } catch (e: Exception) { null } ?: return null
        if (u.scheme?.lowercase() != scheme || u.host?.lowercase() != "done") return null
        // Splitting the raw query before decoding keeps an encoded & or = inside its value; empty
        // pieces from doubled & are skipped.
        val q = (u.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.map {
            val i = it.indexOf('=')
            if (i < 0) decode(it) to null else decode(it.substring(0, i)) to decode(it.substring(i + 1))
        }
        // If repeated, the first req and c win; a missing req never matches.
        if (q.firstOrNull { it.first == "req" }?.second != req) return null
        val c = q.firstOrNull { it.first == "c" }?.second
        return if (c != null && ChatE2EE.isHex(c, 16)) c else null
    }

    /**
     * A piece percentDecode rejects is compared undecoded.
     */
    private fun decode(s: String) = ChatMeetingLink.percentDecode(s) ?: s
}
