package com.selbelor.meet.chat

/**
 * Maps a list index to its item's key; index must be within items.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
