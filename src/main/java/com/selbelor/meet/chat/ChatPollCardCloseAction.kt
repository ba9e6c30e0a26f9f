/*
 * Suspending wrapper that passes the poll context, change callback and the shared current, error
 * and picked state unchanged to chatPollCardClose.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState
import com.selbelor.meet.core.ChatPoll

suspend fun chatPollCardCloseAction(
    context: ChatPollContext,
    onChange: (ChatPoll) -> Unit,
    current: MutableState<ChatPoll>,
    error: MutableState<String>,
    picked: MutableState<Set<String>>,
) {
    // It must run inside a coroutine, because both it and chatPollCardClose suspend.
    chatPollCardClose(context, onChange, current, error, picked)
}
