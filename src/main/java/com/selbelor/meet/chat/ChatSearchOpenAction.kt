package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatSearchHit

/**
 * Opens the hit's conversation, or its thread when the hit has one.
 */
class ChatSearchOpenAction(
    private val chat: ChatStore,
    private val hit: ChatSearchHit,
) : () -> Unit {
    override operator fun invoke() {
        // A top-level hit focuses the matched message; a thread hit
        // opens the thread instead.
        chat.focusMessage = if (hit.thread == null) hit.id else null
        chat.open(hit.key, hit.thread)
    }
}
