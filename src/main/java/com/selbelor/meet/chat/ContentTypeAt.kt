package com.selbelor.meet.chat

/** Maps a lazy-list index to the content type of the item at that index. */
class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from items, before contentType is called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
