package com.selbelor.meet.docs

// Default content type for list items: none.
private object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its input, so every item gets null.
     */
    override fun invoke(item: Any?): Any? = null
}
