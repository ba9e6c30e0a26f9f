/*
 * Suspending entry point that calls chatPollCardVote with the options read from picked, sharing
 * the same state arguments as the empty-vote path.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState
import com.selbelor.meet.core.ChatPoll

suspend fun chatPollCardVoteSelected(
    context: ChatPollContext,
    onChange: (ChatPoll) -> Unit,
    busy: MutableState<Boolean>,
    current: MutableState<ChatPoll>,
    changing: MutableState<Boolean>,
    error: MutableState<String>,
    picked: MutableState<Set<String>>,
) {
    // picked goes in twice: once as shared state and once through chatPollCardPicked, whose result
    // is turned into a list for the final argument.
    chatPollCardVote(context, onChange, busy, current, changing, error, picked, chatPollCardPicked(picked).toList())
}
