/*
 * Suspending entry point that calls chatPollCardVote with an empty option list.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState
import com.selbelor.meet.core.ChatPoll

suspend fun chatPollCardVoteEmpty(
    context: ChatPollContext,
    onChange: (ChatPoll) -> Unit,
    busy: MutableState<Boolean>,
    current: MutableState<ChatPoll>,
    changing: MutableState<Boolean>,
    error: MutableState<String>,
    picked: MutableState<Set<String>>,
) {
    // It passes emptyList() as the options, so picked's current contents are not sent as the vote,
    // though picked is still handed over as state.
    chatPollCardVote(context, onChange, busy, current, changing, error, picked, emptyList())
}
