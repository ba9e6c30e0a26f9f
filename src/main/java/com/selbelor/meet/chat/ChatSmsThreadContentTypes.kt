/*
 * Adapts a per-item content-type lambda into an index lookup over items.
 */
package com.selbelor.meet.chat

internal class ChatSmsThreadContentTypes<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
