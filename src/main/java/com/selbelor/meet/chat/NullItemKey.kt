/*
 * Function object that returns null for every item it is given.
 */
package com.selbelor.meet.chat

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
