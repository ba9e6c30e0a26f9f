/*
 * Keeps prebuilt composable lambdas as fields of a single object, so each is created once and the
 * same instance is passed on every recomposition.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by ChatMessageRow's delete dialog.
internal object ComposableSingletonsChatMessageRowKt {
  internal val deleteConfirmationText: @Composable () -> Unit = {
    Text(
        "Delete this message for everyone?")
  }

  /**
   * The RowScope receiver fits a Material3 button's content slot, and the error color sets Delete
   * apart from Cancel.
   */
  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Delete",
        color = MaterialTheme.colorScheme.error)
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }
}
