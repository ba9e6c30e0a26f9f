/*
 * Adapts a per-activity content-type function into the index-based form a lazy list expects.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatActivity

private class ChatActivityContentType(
    private val contentType: Function1<ChatActivity, Any?>,
    private val items: List<ChatActivity>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
