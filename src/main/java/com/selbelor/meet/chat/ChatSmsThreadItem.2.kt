package com.selbelor.meet.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.selbelor.meet.core.SmsMessage

/**
 * Renders one row of the SMS thread; i must be a valid index into items.
 */
internal class ChatSmsThreadItem(
    private val items: List<SmsMessage>,
    private val chat: ChatStore,
    private val number: String,
    private val draft: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val error: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val m = items[i]
        // Retry resends this bubble's own text rather than the draft, sharing the thread's sending
        // and error state.
        ChatSmsBubble(m, retry = {
            chatSmsThreadScreenSend(
                chat = chat,
                sending = sending,
                error = error,
                number = number,
                draft = draft,
                text = m.text,
                false,
            )
        })
    }
}
