/*
 * Opens a channel's conversation, joining first when the store's me is not among the members. A
 * failed join puts its localized message in the store's note and leaves the path unchanged. The
 * scope argument is never read, and the helper at the end runs the action with the store's scope.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatChannel
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.getLocalizedDescription

import kotlinx.coroutines.CoroutineScope

// Joins the channel if needed, then opens its conversation.
internal class OpenChannelAction(
    private val channel: ChatChannel,
    private val chat: ChatStore,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (chat.me !in channel.members) {
            try {
                chat.joinChannel(channel.id)
            } catch (e: Exception) {
                chat.note = e.getLocalizedDescription()
                return
            }
        }
        chat.path = listOf(ChatRoute.Conversation(ChatConvKey.Companion.channel(channel.id)))
    }
}

/** Join the channel if needed, then open it. */
internal suspend fun openChannel(channel: ChatChannel, chat: ChatStore) = OpenChannelAction(channel, chat)(chat.scope)
