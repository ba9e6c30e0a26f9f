package com.selbelor.meet.docs

// Maps an item index to the content type of the item at that index.
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; the item passed on may be null.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
