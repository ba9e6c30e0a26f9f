/*
 * Sorts strings by the chat store's display name for each one.
 */
package com.selbelor.meet.chat

class ChatInfoNameComparator(
    private val chat: ChatStore,
) : Comparator<String> {
    override fun compare(
        a: String,
        b: String,
    ): Int = compareValues(chat.displayName(a), chat.displayName(b))
}
