/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.selbelor.meet.chat

private object ChatCalendarItemsNullKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
