/*
 * Turns a per-person key function into the index-based key lookup a lazy list expects.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.Person

internal class ChatNewChatItemKey(
    private val key: (Person) -> Any,
    private val items: List<Person>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
