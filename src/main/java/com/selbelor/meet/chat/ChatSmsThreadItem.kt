/*
 * Provides the lazy-list row renderers for SMS. The thread row opens its thread through the route
 * callback. The message bubble's retry resends that message's text. Both sends and retries go
 * through one helper, which uses the screen's sending, error and draft states both as a guard and
 * to hold the outcome.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selbelor.meet.core.SmsMessage
import com.selbelor.meet.core.SmsThread
import com.selbelor.meet.core.SmsWords
import kotlinx.coroutines.launch

private class ChatSmsThreadItem(
    private val items: List<SmsThread>,
    private val push: (ChatRoute) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val thread = items[index]
        Box(with(scope) { Modifier.animateItem() }, contentAlignment = Alignment.TopStart) {
            // Keyed on push and thread, so the open action is rebuilt only when one of them
            // changes and not on every recomposition.
            val open = remember(push, thread) { OpenSmsThread(push, thread) }
            ChatSmsRow(thread, open)
        }
    }
}

internal class ChatSmsMessageItem(
    private val items: List<SmsMessage>,
    private val chat: ChatStore,
    private val number: String,
    private val draft: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val m = items[i]
        // Retry resends this bubble's own text rather than the draft, and passes false so anything
        // the user is typing in the draft stays untouched.
        ChatSmsBubble(m, onRetry = {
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

/** Send [text] to [number] from the thread screen: one send at a time, text that cannot be sent
 *  is ignored, a failure shows in [error], and [clearOnSuccess] empties the draft once sent. */
internal fun chatSmsThreadScreenSend(
    chat: ChatStore,
    sending: MutableState<Boolean>,
    error: MutableState<String>,
    number: String,
    draft: MutableState<String>,
    text: String,
    clearOnSuccess: Boolean,
) {
    // The flag is set synchronously, before the launch. So two quick taps start only one
    // coroutine, because the second call sees sending already true and returns.
    if (sending.value || !SmsWords.sendable(text)) return
    sending.value = true
    error.value = ""
    chat.scope.launch {
        try {
            val result = chat.sms.send(number, text)
            // A non-null result from send is treated as the error message to show. Null counts as
            // success.
            if (result != null) error.value = result else if (clearOnSuccess) draft.value = ""
        } finally {
            // Reset in finally so that a send which throws does not leave sending at true, which
            // would block every later send.
            sending.value = false
        }
    }
}
