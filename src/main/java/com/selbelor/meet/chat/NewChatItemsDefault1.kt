/*
 * Key provider that ignores its argument and always yields null.
 */
package com.selbelor.meet.chat

object NewChatItemsDefault1 : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
