package com.selbelor.meet.chate2ee

import kotlinx.serialization.Serializable

/** The end-to-end encryption mark of a chat message. */
@Serializable
enum class ChatE2EEMark {
    none,
    verified,
    waiting,
    unverified,
    before;

    val rawValue: String get() = name

    companion object {
        /**
         * Matches the exact, case-sensitive case name and returns null for unknown strings, so
         * renaming a case breaks round-tripping with rawValue.
         */
        fun of(raw: String): ChatE2EEMark? = values().firstOrNull { it.name == raw }
    }

    /** A short explanatory line for the mark (null for `none`/`verified`). */
    val words: String?
        get() = when (this) {
            waiting      -> "Waiting for the key to this message"
            unverified   -> "This message could not be verified"
            before       -> "Sent before end-to-end encryption was turned on (not verified)"
            none, verified -> null
        }
}
