/*
 * Adapts a per-string content-type function into the index-based lookup that lazy grids expect.
 */
package com.selbelor.meet.chat

private class ChatEmojiPickerStringContentTypes(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
