/*
 * Joins a channel, then opens its conversation, and reports any ordinary failure through the error
 * state.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.MutableState
import com.selbelor.meet.core.ChatChannel
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.localizedDescription
import java.util.concurrent.CancellationException

suspend fun joinAndOpenChannel(store: ChatStore, channel: ChatChannel, error: MutableState<String?>) {
    try {
        // Join the channel first, then open its conversation.
        store.joinChannel(channel.id)
        store.open(ChatConvKey.channel(channel.id))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // If the join throws, open is never reached.
        error.value = e.localizedDescription
    }
}
