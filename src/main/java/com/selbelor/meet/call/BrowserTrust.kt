package com.selbelor.meet.call

import com.selbelor.meet.core.Defaults

/**
 * How far a call trusts browser participants, set by the `e2eeUnverifiedGuests` setting, and the
 * texts shown about them.
 */
object BrowserTrust {

    /**
     * Missing or unrecognised values read as warn.
     */
    val setting: String
        get() {
            val raw = Defaults.standard.string("e2eeUnverifiedGuests") ?: "warn"
            return if (raw !in listOf("warn", "browser_verified", "refuse")) "warn" else raw
        }

    const val chatNoteGuests = "Chat, files and polls in this call are end-to-end encrypted."
    const val chatLine =
        "Chat in this call is end-to-end encrypted. Someone here uses a browser, so your relay operator could read it."
    const val lockLine =
        "Encrypted. Someone in this call uses a browser, so your relay operator could read this call."

    const val historyRefused = "history is never shared with a browser"

    const val conflictNotice = "Someone could not join because of a guest in this call."

    const val webTag = "Web"

    /**
     * Uses the setting passed in, not the stored setting. Any value other than refuse or
     * browser_verified acts as warn.
     */
    fun acceptGuest(s: GuestStanding, setting: String): Boolean {
        if (setting == "refuse") return false
        if (setting == "browser_verified") return s.strong
        return s.accepted
    }

    /**
     * Under `browser_verified`, a web seat is accepted only if it names an organisation this account
     * also belongs to. `warn` accepts every web seat, `refuse` none.
     */
    fun acceptWebSeat(orgs: List<String>, myOrgs: List<String>, setting: String): Boolean {
        if (setting == "refuse") return false
        if (setting == "browser_verified") {
            // A web seat naming no organisation is refused.
            if (orgs.isEmpty()) return false
            // One shared organisation is enough.
            return orgs.any { it in myOrgs }
        }
        return true
    }

    /** A certificate belongs to a browser when it carries the web device-kind URI. */
    fun isWebCert(uris: List<String>): Boolean =
        "urn:lucid-meet:device-kind:web" in uris
}
