/*
 * Turns a channel into a no-argument callback that, in a coroutine on the store's scope, attempts
 * to join the channel and then opens that channel's conversation.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatChannel
import com.selbelor.meet.core.ChatConvKey
import kotlinx.coroutines.launch

private class ChatChannelOpenAction(
    private val chat: ChatStore,
    private val channel: ChatChannel,
) : () -> Unit {
    override fun invoke() {
        chat.scope.launch {
            try {
                chat.joinChannel(channel.id)
            } catch (_: Throwable) {
                // The channel is opened even if joining fails.
            }
            chat.open(ChatConvKey.channel(channel.id))
        }
    }
}
