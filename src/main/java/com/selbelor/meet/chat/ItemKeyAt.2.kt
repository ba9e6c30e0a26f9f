package com.selbelor.meet.chat

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Key of the item at index i; throws when i is out of range.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
