package com.selbelor.meet.callui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the room chat view.
internal object ComposableSingletonsRoomChatView {
  /**
   * These RowScope lambdas fill button content slots, which lay their children out in a row.
   */
  internal val `lambda$_1756408032`: @Composable RowScope.() -> Unit =
      {
        Text(
            text = "Done"
        )
      }
  internal val `lambda$_2072301610`: @Composable RowScope.() -> Unit =
      {
        Text(
            text = "Share"
        )
      }
  internal val `lambda$44588948`: @Composable RowScope.() -> Unit =
      {
        Text(
            text = "Not now"
        )
      }
  /**
   * Runs as a lazy-list item; onSurfaceVariant keeps the empty-state hint muted against the
   * surface.
   */
  internal val `lambda$1438090020`: @Composable LazyItemScope.() -> Unit =
      {
        Text(
            text = "No messages yet.",
            modifier = Modifier.padding(
                all = 16.dp
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
      }
  internal val `lambda$1016535377`: @Composable () -> Unit =
      {
        Text(
            text = "Copy"
        )
      }
  /**
   * contentDescription gives this icon-only control a spoken label for accessibility services.
   */
  internal val `lambda$1356323904`: @Composable () -> Unit =
      {
        Icon(
            imageVector = Icons.Filled.Poll,
            contentDescription = "Poll"
        )
      }
  internal val `lambda$395984069`: @Composable () -> Unit =
      {
        Text(
            text = "Message the room"
        )
      }
  /**
   * The auto-mirrored icon flips in right-to-left layouts, so the arrow follows reading direction.
   */
  internal val `lambda$932380713`: @Composable () -> Unit =
      {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send"
        )
      }
  /**
   * Asks for confirmation because a guest in the call means chat is not end-to-end encrypted.
   */
  internal val `lambda$1044873967`: @Composable () -> Unit =
      {
        Text(
            text = "A guest is in this call, so chat here is not end-to-end encrypted. Send anyway?"
        )
      }
  internal val `lambda$_1255178730`: @Composable RowScope.() -> Unit =
      {
        Text(
            text = "Send"
        )
      }
  internal val `lambda$844559700`: @Composable RowScope.() -> Unit =
      {
        Text(
            text = "Cancel"
        )
      }
}
