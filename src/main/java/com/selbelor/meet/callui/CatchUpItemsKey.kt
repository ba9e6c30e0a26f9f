/*
 * Wraps a per-line key lambda as a lookup by index into items.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.captions.CatchUpLine

class CatchUpItemsKey(
    private val key: (CatchUpLine) -> Any,
    private val items: List<CatchUpLine>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
