package com.selbelor.meet.callui

// Default content type for grid items: none.
internal object NoItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets its own value.
     */
    override fun invoke(item: Any?): Any? = null
}
