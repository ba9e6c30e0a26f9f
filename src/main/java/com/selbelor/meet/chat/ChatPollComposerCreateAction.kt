/*
 * Suspending wrapper that hands the option list, the creation and dismiss callbacks, and the
 * composer's busy, question, multiple, anonymous and error state to chatPollComposerCreate.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState

suspend fun chatPollComposerCreateAction(
    context: ChatPollContext,
    cleanOptions: List<String>,
    onCreated: (Map<String, Any?>) -> Unit,
    dismiss: () -> Unit,
    busy: MutableState<Boolean>,
    question: MutableState<String>,
    multiple: MutableState<Boolean>,
    anonymous: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // The arguments go through in the same order as the parameters, and this wrapper does no
    // filtering of cleanOptions itself.
    chatPollComposerCreate(context, cleanOptions, onCreated, dismiss, busy, question, multiple, anonymous, error)
}
