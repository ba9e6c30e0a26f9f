package com.selbelor.meet.chat

/**
 * Maps a list index to its item's key; index must be within items.
 * Maps a lazy-list index to the key of the item at that index.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Key of the item at index i; throws when i is out of range.
     * Index must be within items, or the list lookup throws before key runs.
     * The index must be within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
