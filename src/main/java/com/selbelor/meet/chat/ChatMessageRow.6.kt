package com.selbelor.meet.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selbelor.meet.LucidAccent
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage
import kotlinx.coroutines.launch

// Reaction chips rendered under a chat message, with their toggle and accessibility labels.
@Composable
private fun Reactions(message: ChatMessage, key: ChatConvKey, mine: Boolean) {
    val store = observedChat()
    Box(modifier = Modifier.widthIn(max = 260.dp), contentAlignment = if (mine) Alignment.TopEnd else Alignment.TopStart) {
        ChatFlowLayout(4.dp) {
            // Keys are sorted so chips keep a stable order whatever order the reactions map
            // yields.
            message.reactions.keys.sorted().forEach { emoji ->
                val who: List<String> = message.reactions[emoji] ?: emptyList()
                val mineOn = who.contains(store.me)
                // Fifty percent corners make a full pill; clip, background and border share it so
                // the ripple matches the outline.
                val pillShape = RoundedCornerShape(50)
                Row(
                    modifier = Modifier
                        .clip(pillShape)
                        .background(if (mineOn) LucidAccent.copy(alpha = 0.25f) else MaterialTheme.colorScheme.surfaceContainerHighest, pillShape)
                        .border(1.dp, if (mineOn) LucidAccent else Color.Transparent, pillShape)
                        .clickable(onClickLabel = if (mineOn) "Removes your reaction" else "Adds your reaction", role = Role.Button) {
                            // Toggling is a suspend call, so it is launched on the store's scope
                            // and the click handler returns at once.
                            store.scope.launch { store.toggleReaction(message, key, emoji) }
                        }
                        // Spoken label lists who reacted, with the current user named specially.
                        .semantics(mergeDescendants = true) {
                            contentDescription = EmojiNames.countLabel(emoji, who, store.me) { store.displayName(it) }
                        }
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ChatEmojiGlyph(emoji, 16.dp)
                    // The count is the list size, so a repeated user id would count twice.
                    Text(who.size.toString(), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
