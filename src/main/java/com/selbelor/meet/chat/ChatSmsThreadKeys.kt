/*
 * Maps an index to the key of the item there.
 */
package com.selbelor.meet.chat

internal class ChatSmsThreadKeys<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key.invoke(items[i])
}
