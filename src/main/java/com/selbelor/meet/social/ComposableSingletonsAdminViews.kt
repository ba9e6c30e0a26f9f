/*
 * Holds the fixed text and icon contents that the admin views put into buttons, field labels and a
 * dialog title, each as one composable lambda stored in this object. An object's properties are
 * created once, so every use passes Compose the same lambda instance. Values with a RowScope
 * receiver fit row-style slots such as a Material 3 button's content, and the ones without a
 * receiver fit slots typed () -> Unit.
 */
package com.selbelor.meet.social

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared, capture-free composable slots (button labels, field labels, dialog titles)
 * used by the admin views.
 */
object `ComposableSingletons$AdminViewsKt` {
  internal val refreshText: @Composable RowScope.() -> Unit = {
    Text("Refresh")
  }

  /**
   * These are the confirm and cancel labels for approving. The refuse pair below draws its confirm
   * label in a fixed Color.Red, which does not follow the theme.
   */
  internal val approveConfirmText: @Composable RowScope.() -> Unit = {
    Text("Approve")
  }

  internal val approveCancelText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val refuseConfirmText: @Composable RowScope.() -> Unit = {
    Text("Refuse", color = Color.Red)
  }

  internal val refuseCancelText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * These have no receiver, so they fit plain slots such as a dialog title or a text field label.
   */
  internal val refuseTitle: @Composable () -> Unit = {
    Text("Refuse this request?")
  }

  internal val reasonLabel: @Composable () -> Unit = {
    Text("Reason (optional)")
  }

  internal val approveText: @Composable RowScope.() -> Unit = {
    Text("Approve")
  }

  internal val refuseText: @Composable RowScope.() -> Unit = {
    Text("Refuse", color = Color.Red)
  }

  internal val nameLabel: @Composable () -> Unit = {
    Text("Name")
  }

  internal val emailLabel: @Composable () -> Unit = {
    Text("Email")
  }

  internal val doneText: @Composable RowScope.() -> Unit = {
    Text("Done", fontWeight = FontWeight.Bold)
  }

  /**
   * The icon has no content description, so accessibility services read only the text. The 8 dp
   * spacer separates the icon from the label inside the row.
   */
  internal val sendCodeContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Email, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Send the invite code (Messages, Mail)")
  }

  internal val shareFileContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Share, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Share the invite file")
  }
}
