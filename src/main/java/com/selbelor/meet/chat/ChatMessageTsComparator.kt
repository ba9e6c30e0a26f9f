/*
 * Sorts chat messages by ts in ascending order, oldest first.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatMessage

internal class ChatMessageTsComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.ts, b.ts)
}
