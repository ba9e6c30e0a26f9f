/*
 * A function object that maps every item, of any type, to null.
 */
package com.selbelor.meet.chat

private object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
