package com.selbelor.meet.chat

private class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Index must be within items, or the list lookup throws before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
