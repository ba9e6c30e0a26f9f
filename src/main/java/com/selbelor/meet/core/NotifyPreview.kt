package com.selbelor.meet.core

/**
 * The notification text rules the core asks for; implementations own the character rules.
 */
interface NotifyPreview {
    /** The cleaned display name, or [principal] when nothing of [raw] is left. */
    fun name(raw: String?, principal: String): String

    /** [s] without control, bidi and zero-width characters. */
    fun clean(s: String): String
}
