package com.selbelor.meet.chat

/** Constants for the composer. */
object ChatComposerTextView {
    /**
     * Max visible input lines.
     */
    const val maxLines = 6
}
