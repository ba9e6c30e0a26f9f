package com.selbelor.meet.chat

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Content type of items[i]; unlike ItemKeyAt, the result may be null.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
