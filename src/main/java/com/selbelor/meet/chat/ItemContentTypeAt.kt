package com.selbelor.meet.chat

/**
 * Maps a list index to its item's content type; index must be within items.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
