package com.selbelor.meet.chate2ee

/** Whether sending is currently possible; when it is not, the sentence explaining why. */
sealed class ChatSendVerdict {
    data object Ok : ChatSendVerdict()
    /** Sending is held back for now. */
    data class Waiting(val text: String) : ChatSendVerdict()
    /** Sending is not possible here. */
    data class ReadOnly(val text: String) : ChatSendVerdict()
    /**
     * Ok gives null. Both other cases give their text, so a non-null sentence means sending is
     * blocked.
     */
    val sentence: String? get() = when (this) {
        Ok -> null
        is Waiting -> text
        is ReadOnly -> text
    }
}
