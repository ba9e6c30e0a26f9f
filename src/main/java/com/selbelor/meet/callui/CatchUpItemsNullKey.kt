/*
 * Function object that ignores its argument and always returns null.
 */
package com.selbelor.meet.callui

object CatchUpItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
