package com.selbelor.meet.chate2ee

/**
 * Retention windows from an org policy's configured days per kind. Canvas has no fallback.
 */
object ChatRetention {
    fun kind(isDM: Boolean, channelKind: String): String = when {
        isDM -> "dm"
        // isDM is checked first, so a DM whose channelKind is "group" still maps to "dm".
        channelKind == "group" -> "group"
        else -> "channel"
    }

    /**
     * The deletion window [kind] resolves to: the days configured in [own], else [fallback]; null for
     * canvas without a configured window.
     */
    fun days(kind: String, own: OrgPolicy?, fallback: Double): Double? {
        // A configured value overrides the fallback for every kind; only canvas treats 0
        // specially.
        own?.retention?.get(kind)?.let { days ->
            // For canvas, 0 means never delete.
            if (kind == "canvas" && days == 0L) return null
            return days.toDouble()
        }
        if (kind == "canvas") return null
        return fallback
    }

    /** "90 days", "1 year", "2 years" for day-aligned windows; falls back to plain days. */
    fun span(days: Long): String = when {
        // 365 gives "1 year", 730 gives "2 years", and 366 stays "366 days".
        days % 365 == 0L -> { val years = days / 365; if (years == 1L) "1 year" else "$years years" }
        days == 1L -> "1 day"
        else -> "$days days"
    }

    /** Notice lines for the policies that set a window for [kind], sorted by label. */
    fun infoLines(policies: List<OrgPolicy>, kind: String, holds: Boolean): List<String> =
        policies.sortedBy { it.label }.mapNotNull { p ->
            val days = p.retention[kind] ?: return@mapNotNull null
            // holds only adds the legal-hold clause; the window wording is the same either way.
            if (holds) "${p.label} deletes messages after ${span(days)} unless a legal hold applies."
            else "${p.label} deletes messages after ${span(days)}."
        }
}
