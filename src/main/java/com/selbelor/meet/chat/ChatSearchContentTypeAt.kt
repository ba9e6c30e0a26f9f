/*
 * Looks up the item at an index and returns its content type.
 */
package com.selbelor.meet.chat

class ChatSearchContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
