package com.selbelor.meet.files

// Content type of the GIF grid item at the given index.
class GifPickerItemType(
    private val contentType: (Gif) -> Any?,
    private val items: List<Gif>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when i falls outside items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
