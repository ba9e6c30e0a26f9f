/*
 * Holds fixed composable lambdas that the breakout room views pass as title, placeholder,
 * button-label and icon slots. Each is a val on one object, so its instance is created once and
 * read by reference. Receiver types match the slot filled: RowScope for button content,
 * LazyItemScope for a lazy list item, none for plain slots.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Singleton instances of the composable lambdas used by the breakout room views.
 */
internal object ComposableSingletonsCallBreakoutViews {
  /**
   * Each entry is built once and reused, so every recomposition passes the same instance and
   * callers can skip it as unchanged.
   */
  internal val closeTitle: @Composable (() -> Unit) =
      {
          Text(text = "Close the breakout rooms?")
      }

  internal val breakoutRoomsTitle: @Composable (() -> Unit) =
      {
          Text(text = "Breakout rooms")
      }

  internal val doneText: @Composable (RowScope.() -> Unit) =
      {
          Text(text = "Done")
      }

  internal val roomNamePlaceholder: @Composable (() -> Unit) =
      {
          Text(text = "Room name")
      }

  /**
   * Overrides the inherited text style with the theme's labelSmall, so this label reads smaller
   * than the other button texts here.
   */
  internal val joinThisRoomText: @Composable (RowScope.() -> Unit) =
      {
          Text(text = "Join this room", style = MaterialTheme.typography.labelSmall)
      }

  internal val noTimerText: @Composable (() -> Unit) =
      {
          Text(text = "No timer")
      }

  internal val messagePlaceholder: @Composable (() -> Unit) =
      {
          Text(text = "Message")
      }

  internal val sendToEveryRoomText: @Composable (RowScope.() -> Unit) =
      {
          Text(text = "Send to every room")
      }

  /**
   * The content description gives screen readers a label, since the control shows only an icon.
   */
  internal val fewerRoomsIcon: @Composable (() -> Unit) =
      {
          Icon(imageVector = Icons.Filled.Remove, contentDescription = "Decrement")
      }

  internal val moreRoomsIcon: @Composable (() -> Unit) =
      {
          Icon(imageVector = Icons.Filled.Add, contentDescription = "Increment")
      }

  /**
   * The LazyItemScope receiver lets this drop straight into a lazy list item slot.
   */
  internal val assignHeader: @Composable (LazyItemScope.() -> Unit) =
      {
          SectionHeader("Assign")
      }

  /**
   * The error color is read from the current MaterialTheme on each composition, so it follows
   * theme changes even though the lambda is shared.
   */
  internal val closeRoomsText: @Composable (RowScope.() -> Unit) =
      {
          Text(text = "Close rooms", color = MaterialTheme.colorScheme.error)
      }

  internal val closeCancelText: @Composable (RowScope.() -> Unit) =
      {
          Text(text = "Cancel")
      }

  /**
   * The 60 seconds is fixed text only; nothing in this object computes or enforces it.
   */
  internal val closeExplanation: @Composable (() -> Unit) =
      {
          Text(text = "Everyone gets 60 seconds, then returns to the main meeting.")
      }
}
