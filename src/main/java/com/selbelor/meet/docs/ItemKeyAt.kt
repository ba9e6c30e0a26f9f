package com.selbelor.meet.docs

// Maps an item index to the key of the item at that index.
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; the item passed to key may be null.
     */
    override fun invoke(idx: Int): Any? = key(items[idx])
}
