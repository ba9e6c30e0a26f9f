/*
 * Holds fixed chat-screen text and icon content as composable lambdas created once in a singleton
 * object, so callers reuse the same instances instead of building new lambdas. None takes
 * parameters or keeps state, so they can be used in any order and any number of times. The
 * receiver type on each value decides which slot it fits: RowScope for row content such as button
 * labels, LazyItemScope for an item of a lazy list, and no receiver for general slots such as
 * labels, placeholders and icons.
 */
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
  internal val doneText: @Composable RowScope.() -> Unit =
      {
        Text(
            text = "Done"
        )
      }
  internal val shareText: @Composable RowScope.() -> Unit =
      {
        Text(
            text = "Share"
        )
      }
  internal val notNowText: @Composable RowScope.() -> Unit =
      {
        Text(
            text = "Not now"
        )
      }
  /**
   * The colour comes from MaterialTheme when this runs, so the empty-list notice follows whichever
   * theme wraps the caller, shown in the muted onSurfaceVariant tone with 16dp padding on every
   * side.
   */
  internal val noMessagesYetText: @Composable LazyItemScope.() -> Unit =
      {
        Text(
            text = "No messages yet.",
            modifier = Modifier.padding(
                all = 16.dp
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
      }
  internal val copyText: @Composable () -> Unit =
      {
        Text(
            text = "Copy"
        )
      }
  internal val pollIcon: @Composable () -> Unit =
      {
        Icon(
            imageVector = Icons.Filled.Poll,
            contentDescription = "Poll"
        )
      }
  internal val messagePlaceholder: @Composable () -> Unit =
      {
        Text(
            text = "Message the room"
        )
      }
  internal val sendIcon: @Composable () -> Unit =
      {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send"
        )
      }
  /**
   * Has no receiver, unlike the Send and Cancel labels below, so it fits a plain content slot
   * rather than a row.
   */
  internal val guestWarningText: @Composable () -> Unit =
      {
        Text(
            text = "A guest is in this call, so chat here is not end-to-end encrypted. Send anyway?"
        )
      }
  internal val consentSendText: @Composable RowScope.() -> Unit =
      {
        Text(
            text = "Send"
        )
      }
  internal val consentCancelText: @Composable RowScope.() -> Unit =
      {
        Text(
            text = "Cancel"
        )
      }
}
