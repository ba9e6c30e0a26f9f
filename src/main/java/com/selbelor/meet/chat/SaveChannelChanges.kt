/*
 * Saves a channel's edited name and topic, then clears the error state on success or fills it with
 * a localized message on failure.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState
import com.selbelor.meet.core.ChatChannel
import com.selbelor.meet.core.getLocalizedDescription
import java.util.concurrent.CancellationException

private suspend fun saveChannelChanges(
    chat: ChatStore,
    channel: ChatChannel,
    name: MutableState<String>,
    topic: MutableState<String>,
    error: MutableState<String>,
) {
    try {
        val id = channel.id
        // Only changed fields are sent; a null leaves the field as it is.
        val nameToSave = if (!channel.isGroup && name.value != channel.name) name.value else null
        val topicToSave = if (topic.value != channel.topic) topic.value else null
        chat.updateChannel(id, nameToSave, topicToSave)
        error.value = ""
    } catch (exc: CancellationException) {
        // Cancellation is rethrown, so it is never shown as an error message.
        throw exc
    } catch (exc: Exception) {
        error.value = exc.getLocalizedDescription()
    }
}
