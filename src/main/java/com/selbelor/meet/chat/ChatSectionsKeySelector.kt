/*
 * Adapts a per-item key function to a lookup by index into items.
 */
package com.selbelor.meet.chat

private class ChatSectionsKeySelector(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
