/*
 * A function object that ignores its item and always yields null.
 */
package com.selbelor.meet.chat

private object ChatSectionsNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
