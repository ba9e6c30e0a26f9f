package com.selbelor.meet.chat

/**
 * Pending targets for the Chat tab to open: a conversation and a message.
 */
object ChatMailbox {
    /**
     * Volatile, so a write from any thread is visible to the next read.
     */
    @Volatile
    var openConversation: String? = null

    @Volatile
    var openMessage: String? = null
}
