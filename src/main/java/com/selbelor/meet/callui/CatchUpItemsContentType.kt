/*
 * Wraps a per-line content-type lambda as a lookup by index into items.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.captions.CatchUpLine

class CatchUpItemsContentType(
    private val contentType: (CatchUpLine) -> Any?,
    private val items: List<CatchUpLine>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
