package com.selbelor.meet.chat

/** Default `contentType` for lazy `items`: every row gets null. */
object NullContentType : (Any?) -> Any? {
    /**
     * Returning null for every row puts all rows under one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
