package com.selbelor.meet.call

/// Link transport: `auto`, or a fixed [LinkLevel].
enum class LinkMode {
    /**
     * Each value other than auto must resolve through LinkLevel.from, or words throws.
     */
    auto, full, audio, text;

    val rawValue: String get() = name
    val id: String get() = name

    /// Display label.
    val words: String
        get() = if (this == auto) "Auto" else LinkLevel.from(name)!!.words

    companion object {
        fun from(raw: String?): LinkMode? =
            entries.firstOrNull { it.name == raw }
    }
}
