package com.selbelor.meet.callui

// Sibling of [ItemKeyAt] for contentType: `((Int) -> Any?)`.
internal class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * A null result is allowed here, unlike the key from ItemKeyAt.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
