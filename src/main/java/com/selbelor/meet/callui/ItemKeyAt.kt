package com.selbelor.meet.callui

// Maps a grid index to the key of the item at that index.
internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must lie within items or it throws. Keys must stay unique.
     */
    override fun invoke(index: Int) = key(items[index])
}
