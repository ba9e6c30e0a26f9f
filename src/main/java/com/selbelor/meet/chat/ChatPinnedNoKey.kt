package com.selbelor.meet.chat

/** Default content type for a [ChatPinnedItem] row: none. */
internal object ChatPinnedNoKey : (Any?) -> Any? {
    /**
     * Always null, whatever the item, so all pinned rows share one content type.
     */
    override fun invoke(v: Any?): Any? = null
}
