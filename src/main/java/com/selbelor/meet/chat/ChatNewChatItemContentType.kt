/*
 * Turns a per-person content type function into the index-based lookup a lazy list expects.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.Person

internal class ChatNewChatItemContentType(
    private val contentType: (Person) -> Any?,
    private val items: List<Person>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
