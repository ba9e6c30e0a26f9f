package com.selbelor.meet.chat

private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * As with keys, the index must fall within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
