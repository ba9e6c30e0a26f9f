/*
 * Creates a channel from the form state, then closes the form and opens the new conversation;
 * failures are written to the error state.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState
import com.selbelor.meet.core.getLocalizedDescription
import java.util.concurrent.CancellationException

private suspend fun submitNewChannel(
    chat: ChatStore,
    cleanName: String,
    dismiss: () -> Unit,
    busy: MutableState<Boolean>,
    topic: MutableState<String>,
    isPrivate: MutableState<Boolean>,
    members: MutableState<List<String>>,
    error: MutableState<String>,
) {
    busy.value = true
    try {
        val key = chat.createChannel(
            cleanName,
            topic.value,
            isPrivate.value,
            members.value,
        )
        // Reached only if creation succeeded, so a failed request leaves the form open.
        dismiss()
        chat.open(key)
    } catch (exc: CancellationException) {
        throw exc
    } catch (exc: Exception) {
        error.value = exc.getLocalizedDescription()
    } finally {
        // Cleared in finally, so busy also resets on failure or cancellation.
        busy.value = false
    }
}
