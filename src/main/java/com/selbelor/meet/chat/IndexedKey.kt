/*
 * Looks up items[index] and returns its key, so lists can ask by position.
 */
package com.selbelor.meet.chat

class IndexedKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
