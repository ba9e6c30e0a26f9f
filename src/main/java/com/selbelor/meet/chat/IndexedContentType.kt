/*
 * Adapts an item-based content-type function to lookup by index; an out-of-range index throws.
 */
package com.selbelor.meet.chat

class IndexedContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
