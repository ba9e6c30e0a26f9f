package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatConversation

/** Orders conversations by [ChatConversation.lastTS], most recently active first. */
internal class ChatConversationLastTsDescending : Comparator<ChatConversation> {
    /**
     * Arguments swapped to b, a so the sort runs newest first.
     */
    override fun compare(a: ChatConversation, b: ChatConversation): Int = compareValues(b.lastTS, a.lastTS)
}
