package com.selbelor.meet.call

/** A link level, in the fixed order full(0) < audio(1) < text(2). */
enum class LinkLevel {
    /**
     * Declaration order is the rank, so reordering changes comparisons.
     */
    full, audio, text;

    val rawValue: String get() = name
    val id: String get() = name
    val rank: Int get() = ordinal
    val words: String get() = when (this) { full -> "Full video"; audio -> "Audio only"; text -> "Text relay" }

    companion object {
        /**
         * Exact, case-sensitive match. A null or unknown value gives null.
         */
        fun from(raw: String?): LinkLevel? = entries.firstOrNull { it.name == raw }
    }
}
