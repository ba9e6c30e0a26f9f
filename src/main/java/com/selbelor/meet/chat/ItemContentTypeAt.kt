package com.selbelor.meet.chat

/**
 * Maps a list index to its item's content type; index must be within items.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Content type of items[i]; unlike ItemKeyAt, the result may be null.
     * As with keys, the index must fall within items, or the lookup throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
