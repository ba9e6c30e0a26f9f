package com.selbelor.meet.chat

/**
 * Shared forwarding decision logic (no UI, no services).
 */
object ChatForwardRules {
    /** Destination cap per forward batch. */
    const val maxTargets = 5

    /**
     * Confirmation text for a destination that is not end-to-end encrypted; this object does not
     * decide when it is shown.
     */
    const val plainWarning =
        "This conversation is not end-to-end encrypted. Forward anyway?"

    /**
     * Text to post: the composed caption, or all attachment names joined
     * with ", " when the caption is empty.
     */
    fun postText(text: String, fileNames: List<String>): String =
        if (text.isEmpty()) fileNames.joinToString(", ") else text

    /** External bridge text with the forwarded-from prefix. */
    fun bridgeText(ref: ChatForwardRef, text: String): String =
        "Forwarded from ${ref.name}: $text"
}
