package com.selbelor.meet.chat

/**
 * Adapter to get the item type value for the given `index`.
 */
private class ChatCalendarItemsContentTypeLambda(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; contentType receives the item itself.
     */
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
