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
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Singleton instances of the composable lambdas used by the breakout room views.
 */
internal object `ComposableSingletons$CallBreakoutViewsKt` {
  /**
   * Each entry is built once and reused, so every recomposition passes the same instance and
   * callers can skip it as unchanged. The integer is the group key Compose matches across
   * recompositions and must differ per entry; false leaves the lambda untracked, which fits
   * because no body captures state.
   */
  internal val `lambda$-131110115`: @Composable (() -> Unit) =
      composableLambdaInstance(-131110115, false, { ->
          Text(text = "Close the breakout rooms?")
      } as @Composable (() -> Unit)) as @Composable (() -> Unit)

  internal val `lambda$-1390313545`: @Composable (() -> Unit) =
      composableLambdaInstance(-1390313545, false, { ->
          Text(text = "Breakout rooms")
      } as @Composable (() -> Unit)) as @Composable (() -> Unit)

  /**
   * The RowScope receiver lets this fill a Row-shaped slot such as button content; the body never
   * uses it.
   */
  internal val `lambda$1396310789`: @Composable (RowScope.() -> Unit) =
      composableLambdaInstance(1396310789, false, { ->
          Text(text = "Done")
      } as @Composable (RowScope.() -> Unit)) as @Composable (RowScope.() -> Unit)

  internal val `lambda$-1477142512`: @Composable (() -> Unit) =
      composableLambdaInstance(-1477142512, false, { ->
          Text(text = "Room name")
      } as @Composable (() -> Unit)) as @Composable (() -> Unit)

  internal val `lambda$-654941137`: @Composable (RowScope.() -> Unit) =
      composableLambdaInstance(-654941137, false, { ->
          Text(text = "Join this room", style = MaterialTheme.typography.labelSmall)
      } as @Composable (RowScope.() -> Unit)) as @Composable (RowScope.() -> Unit)

  internal val `lambda$1406359093`: @Composable (() -> Unit) =
      composableLambdaInstance(1406359093, false, { ->
          Text(text = "No timer")
      } as @Composable (() -> Unit)) as @Composable (() -> Unit)

  internal val `lambda$641413468`: @Composable (() -> Unit) =
      composableLambdaInstance(641413468, false, { ->
          Text(text = "Message")
      } as @Composable (() -> Unit)) as @Composable (() -> Unit)

  internal val `lambda$-381501728`: @Composable (RowScope.() -> Unit) =
      composableLambdaInstance(-381501728, false, { ->
          Text(text = "Send to every room")
      } as @Composable (RowScope.() -> Unit)) as @Composable (RowScope.() -> Unit)

  /**
   * Screen readers announce contentDescription, the only label an icon-only control has.
   */
  internal val `lambda$1353168714`: @Composable (() -> Unit) =
      composableLambdaInstance(1353168714, false, { ->
          Icon(imageVector = Icons.Filled.Remove, contentDescription = "Decrement")
      } as @Composable (() -> Unit)) as @Composable (() -> Unit)

  internal val `lambda$-4493503`: @Composable (() -> Unit) =
      composableLambdaInstance(-4493503, false, { ->
          Icon(imageVector = Icons.Filled.Add, contentDescription = "Increment")
      } as @Composable (() -> Unit)) as @Composable (() -> Unit)

  /**
   * The LazyItemScope receiver fits a lazy list item slot; the body ignores it.
   */
  internal val `lambda$-2093105821`: @Composable (LazyItemScope.() -> Unit) =
      composableLambdaInstance(-2093105821, false, { ->
          SectionHeader("Assign")
      } as @Composable (LazyItemScope.() -> Unit)) as @Composable (LazyItemScope.() -> Unit)

  /**
   * The error color sets this destructive action apart from the neutral Cancel label.
   */
  internal val `lambda$438080644`: @Composable (RowScope.() -> Unit) =
      composableLambdaInstance(438080644, false, { ->
          Text(text = "Close rooms", color = MaterialTheme.colorScheme.error)
      } as @Composable (RowScope.() -> Unit)) as @Composable (RowScope.() -> Unit)

  internal val `lambda$-146691006`: @Composable (RowScope.() -> Unit) =
      composableLambdaInstance(-146691006, false, { ->
          Text(text = "Cancel")
      } as @Composable (RowScope.() -> Unit)) as @Composable (RowScope.() -> Unit)

  internal val `lambda$-423495940`: @Composable (() -> Unit) =
      composableLambdaInstance(-423495940, false, { ->
          Text(text = "Everyone gets 60 seconds, then returns to the main meeting.")
      } as @Composable (() -> Unit)) as @Composable (() -> Unit)
}
