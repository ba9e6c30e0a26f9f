/*
 * Adapts a per-emoji content-type function into the index-based lookup that lazy grids expect.
 */
package com.selbelor.meet.chat

private class ChatEmojiPickerEmojiContentTypes(
    private val contentType: (ChatCustomEmoji) -> Any?,
    private val items: List<ChatCustomEmoji>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
