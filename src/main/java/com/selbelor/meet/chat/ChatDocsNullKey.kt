/*
 * Key function that ignores its item and always returns null.
 */
package com.selbelor.meet.chat

private object ChatDocsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
