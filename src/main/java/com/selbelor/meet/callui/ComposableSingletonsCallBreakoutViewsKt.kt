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
  internal val `lambda$-131110115`: @Composable (() -> Unit) =
      {
          Text(text = "Close the breakout rooms?")
      }

  internal val `lambda$-1390313545`: @Composable (() -> Unit) =
      {
          Text(text = "Breakout rooms")
      }

  /**
   * The RowScope receiver lets this fill a Row-shaped slot such as button content; the body never
   * uses it.
   */
  internal val `lambda$1396310789`: @Composable (RowScope.() -> Unit) =
      {
          Text(text = "Done")
      }

  internal val `lambda$-1477142512`: @Composable (() -> Unit) =
      {
          Text(text = "Room name")
      }

  internal val `lambda$-654941137`: @Composable (RowScope.() -> Unit) =
      {
          Text(text = "Join this room", style = MaterialTheme.typography.labelSmall)
      }

  internal val `lambda$1406359093`: @Composable (() -> Unit) =
      {
          Text(text = "No timer")
      }

  internal val `lambda$641413468`: @Composable (() -> Unit) =
      {
          Text(text = "Message")
      }

  internal val `lambda$-381501728`: @Composable (RowScope.() -> Unit) =
      {
          Text(text = "Send to every room")
      }

  /**
   * Screen readers announce contentDescription, the only label an icon-only control has.
   */
  internal val `lambda$1353168714`: @Composable (() -> Unit) =
      {
          Icon(imageVector = Icons.Filled.Remove, contentDescription = "Decrement")
      }

  internal val `lambda$-4493503`: @Composable (() -> Unit) =
      {
          Icon(imageVector = Icons.Filled.Add, contentDescription = "Increment")
      }

  /**
   * The LazyItemScope receiver fits a lazy list item slot; the body ignores it.
   */
  internal val `lambda$-2093105821`: @Composable (LazyItemScope.() -> Unit) =
      {
          SectionHeader("Assign")
      }

  /**
   * The error color sets this destructive action apart from the neutral Cancel label.
   */
  internal val `lambda$438080644`: @Composable (RowScope.() -> Unit) =
      {
          Text(text = "Close rooms", color = MaterialTheme.colorScheme.error)
      }

  internal val `lambda$-146691006`: @Composable (RowScope.() -> Unit) =
      {
          Text(text = "Cancel")
      }

  internal val `lambda$-423495940`: @Composable (() -> Unit) =
      {
          Text(text = "Everyone gets 60 seconds, then returns to the main meeting.")
      }
}
