/*
 * Keeps fixed composable lambdas as object fields, created once so the same instance is reused on
 * each recomposition. The parameterless ones give icons and a field label. The LazyItemScope ones
 * fit lazy list item slots and supply section headers, an empty-result line and a divider.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by ChatNewChatScreen.
internal object ComposableSingletonsChatNewChatScreenKt {
  /**
   * contentDescription gives screen readers a name for these call icons, which show no visible
   * text of their own.
   */
  internal val videoCallIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Videocam,
        contentDescription = "Video call")
  }

  internal val audioCallIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Phone,
        contentDescription = "Audio call")
  }

  internal val groupNameLabel: @Composable () -> Unit = {
    Text("Group name (optional)")
  }

  internal val groupChatsHeader: @Composable LazyItemScope.() -> Unit = {
    ChatNewChatHeader(
        title = "Group chats")
  }

  internal val channelsHeader: @Composable LazyItemScope.() -> Unit = {
    ChatNewChatHeader(
        title = "Channels")
  }

  /**
   * onSurfaceVariant makes the no-match message read as secondary, with 16dp side padding and 10dp
   * above and below.
   */
  internal val noMatchesText: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Nobody matches.",
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  /**
   * The 8dp vertical padding adds space above and below the divider line between list sections.
   */
  internal val listDivider: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 8.dp))
  }

  /**
   * An AutoMirrored icon flips in right-to-left layouts, so the send arrow follows the reading
   * direction.
   */
  internal val sendIcon: @Composable () -> Unit = {
    Icon(contentDescription = "Send", imageVector = Icons.AutoMirrored.Filled.Send)
  }
}
