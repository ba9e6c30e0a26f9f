/*
 * Draws one row of a lazy list for picking people to start a chat, showing an avatar, the name
 * with an org badge, and a status line built from the chat store. Each row reads the shared
 * selected list to decide whether it can still be tapped. A tap hands the person to the add
 * callback.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selbelor.meet.core.Person

/**
 * Holds the list and callbacks so a lazy list can call this object once per index; items must be
 * the same list the item count came from, or indexing fails.
 */
internal class ChatNewChatItemContent(
    private val items: List<Person>,
    private val add: (Person) -> Unit,
    private val selected: MutableState<List<Person>>,
    private val chat: ChatStore,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val person = items[index]
        // Reading selected.value during composition ties every row to that state, so all rows
        // recompose and re-check the limit whenever the selection changes.
        val selection = selected.value
        // Rows can no longer be picked once 8 people are selected.
        val enabled = selection.size < 8
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled) { add(person) }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChatPersonAvatar(person.principal, 36.dp)
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        person.name,
                        color = if (enabled) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            // Disabled rows dim only the name, to 38% opacity; the status line
                            // keeps its variant color either way.
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                        },
                    )
                    ChatOrgBadge(person.principal)
                }
                Text(
                    chatNewChatStatusLine(chat, person),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
