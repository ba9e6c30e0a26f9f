package com.selbelor.meet.captions

/**
 * What to do about the lines spoken while the user's attention was elsewhere:
 * show them, play them, or nothing at all.
 */
enum class CatchUpPreference(val rawValue: String) {
    show("show"),
    play("play"),
    nothing("nothing");

    val id: String get() = rawValue

    val words: String
        get() = when (this) {
            show -> "Show what I missed"
            play -> "Play it automatically"
            nothing -> "Do nothing"
        }

    companion object {
        /**
         * A null or unknown string gives null rather than a default. Matching is exact and
         * case-sensitive.
         */
        fun of(raw: String?): CatchUpPreference? = entries.find { it.rawValue == raw }
    }
}
