/*
 * Draws one row of a lazy list of open channels: an icon chosen by the channel kind, the channel
 * name, and a Join label while the current user is not a member. It implements the four-argument
 * shape of a compiled composable item lambda and casts its @Composable lambda to that shape to
 * call it. Tapping anywhere in the row hands the channel to the supplied callback.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbelor.meet.core.ChatChannel

// Open-channel row.
class OpenChannelItem(
    private val items: List<ChatChannel>,
    private val openChannel: Function1<ChatChannel, Unit>,
    private val chat: ChatStore,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Membership is read from the store at composition, so the Join label appears only while the
     * store's me is absent from the channel's members.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { it ->
        val ch = items[it]
        val mine = chat.me in ch.members
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { openChannel(ch) }
                .padding(16.dp, 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only a kind exactly equal to "private" gets the lock; any other kind, unknown ones
            // included, gets the tag. The icon is decorative, so it has no content description.
            Icon(
                imageVector = if (ch.kind == "private") Icons.Outlined.Lock else Icons.Filled.Tag,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            // A weight of 1f lets the name fill the space between the icon and the optional label.
            Text(
                text = ch.name,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.primary,
            )
            if (!mine) {
                Text(
                    text = "Join",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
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
