/*
 * Holds the fixed user-facing strings for call encryption status, and builds the chat notice from
 * whether guests and a browser are present.
 */
package com.selbelor.meet.call

/** The shared copy for the e2ee-security-trust affordances. */
object E2EEWords {
    const val lock = "Audio and video are end-to-end encrypted"
    const val unverifiedBanner = "Someone in this call is not verified."
    const val rosterBanner = "Participants do not see the same list. This call may not be private."
    const val revocationBanner = "Revocation could not be checked for this call."
    const val captionUnreadable = "Encrypted caption (no key on this phone)"
    const val waiting = "Waiting for the call key"
    const val chatNotice =
        "Chat, files and polls in this call are end-to-end encrypted for the people this phone has verified."

    /** The notice line, with the browser sentence appended while a browser is present. */
    fun chatNote(browser: Boolean, guests: Boolean): String = buildString {
        // With guests present, the shorter sentence omits the limit to people this phone has
        // verified; otherwise chatNotice is used as is.
        append(
            if (guests) "Chat, files and polls in this call are end-to-end encrypted."
            else chatNotice,
        )
        // The browser sentence starts with a space, so chatNote(true, false) reads as chatNotice
        // followed directly by the browser warning.
        if (browser) append(" Chat in this call is end-to-end encrypted. Someone here uses a browser, so your relay operator could read it.")
    }
}
