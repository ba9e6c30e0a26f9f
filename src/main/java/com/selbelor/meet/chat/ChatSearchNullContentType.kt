/*
 * A function object that ignores its argument and always returns null.
 */
package com.selbelor.meet.chat

private object ChatSearchNullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
