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
  internal val `lambda$-654000620`: @Composable RowScope.() -> Unit = {
    Text("Refresh")
  }

  internal val `lambda$756816481`: @Composable RowScope.() -> Unit = {
    Text("Approve")
  }

  internal val `lambda$1101644643`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Red text marks refusal as the destructive choice next to the plain Approve label.
   */
  internal val `lambda$-1236940918`: @Composable RowScope.() -> Unit = {
    Text("Refuse", color = Color.Red)
  }

  internal val `lambda$-569559028`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Has no receiver, so it fits a plain slot such as a dialog title or field label, not button
   * content.
   */
  internal val `lambda$1345215953`: @Composable () -> Unit = {
    Text("Refuse this request?")
  }

  internal val `lambda$-389144414`: @Composable () -> Unit = {
    Text("Reason (optional)")
  }

  internal val `lambda$412645239`: @Composable RowScope.() -> Unit = {
    Text("Approve")
  }

  internal val `lambda$538360825`: @Composable RowScope.() -> Unit = {
    Text("Refuse", color = Color.Red)
  }

  internal val `lambda$-1905389917`: @Composable () -> Unit = {
    Text("Name")
  }

  internal val `lambda$1002804890`: @Composable () -> Unit = {
    Text("Email")
  }

  internal val `lambda$-1729170406`: @Composable RowScope.() -> Unit = {
    Text("Done", fontWeight = FontWeight.Bold)
  }

  /**
   * The icon's contentDescription is null because the Text beside it already names the action, so
   * screen readers announce it once. The 8dp Spacer keeps the icon off the label.
   */
  internal val `lambda$-682461056`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Email, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Send the invite code (Messages, Mail)")
  }

  internal val `lambda$-1745556055`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Share, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Share the invite file")
  }
}
