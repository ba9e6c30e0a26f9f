package com.selbelor.meet.chat

/** Keys for saved clip settings. */
object ClipSettings {
    /** Whether a transcript is drafted for a new clip. */
    const val transcriptKey = "chat.clipTranscript"
}
