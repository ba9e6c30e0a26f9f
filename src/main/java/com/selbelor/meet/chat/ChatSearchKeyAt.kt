/*
 * Maps an index to the key of the item there.
 */
package com.selbelor.meet.chat

class ChatSearchKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = key(items[i])
}
