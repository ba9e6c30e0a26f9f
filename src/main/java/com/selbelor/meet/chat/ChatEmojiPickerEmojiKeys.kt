/*
 * Turns a per-emoji key function into an index-based key lookup over items.
 */
package com.selbelor.meet.chat

private class ChatEmojiPickerEmojiKeys(
    private val key: (ChatCustomEmoji) -> Any,
    private val items: List<ChatCustomEmoji>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
