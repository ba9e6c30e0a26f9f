/*
 * Supplies the body of one lazy-list row for a chat channel by implementing the four-argument
 * shape of a compiled composable item lambda, then casting its @Composable lambda to that shape
 * and forwarding all four arguments. The row reads the channel at the given index, shows the
 * store's summary for that channel, and opens its conversation on tap.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbelor.meet.core.ChatChannel
import com.selbelor.meet.core.ChatConvKey

// Row body for a channel in the channel list.
class ChannelRowItem(
    private val items: List<ChatChannel>,
    private val chat: ChatStore,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * The index must lie within items; an out-of-range index throws.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { it ->
        val ch = items[it]
        Box(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // Assigns a one-element list, so the whole navigation path is replaced rather
                    // than pushed onto.
                    chat.path = listOf(ChatRoute.Conversation(ChatConvKey.Companion.channel(ch.id)))
                }
                .padding(horizontal = 16.dp)
        ) {
            ChatListRow(chat.row(ChatConvKey.Companion.channel(ch.id)))
        }
    }

    // The compiled composable lambda takes the composer and its change flags as trailing arguments.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) = (content as (LazyItemScope, Int, Composer, Int) -> Unit)(p1, p2, p3, p4)
}
