/*
 * Maps a list index to the key computed for the item at that index.
 */
package com.selbelor.meet.chat

private class ChatCalendarItemsKeyLambda(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
