/*
 * Action that sets the chat store's route path to a one-entry list holding the conversation keyed
 * by this channel's id.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatChannel
import com.selbelor.meet.core.ChatConvKey

private class NewChatOpenChannelAction(
    private val chat: ChatStore,
    private val channel: ChatChannel,
) : () -> Unit {
    override fun invoke() {
        chat.setPath(listOf(ChatRoute.Conversation(ChatConvKey.channel(channel.id))))
    }
}
