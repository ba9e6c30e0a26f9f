/*
 * Key function that yields null for every activity passed in.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatActivity

private object ChatActivityNullKey : Function1<ChatActivity, Any?> {
    override fun invoke(value: ChatActivity): Any? = null
}
