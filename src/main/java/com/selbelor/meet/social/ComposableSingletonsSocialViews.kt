/*
 * Holds the fixed composable contents that the social views use for joining, inviting and naming
 * devices. These are button and field labels, an empty-list message, icon-and-text button bodies
 * and an invite warning. Each is one lambda held by this object, so every caller gets the same
 * instance. The receiver decides where a value fits: RowScope for button bodies, LazyItemScope for
 * lazy list items, ColumnScope for column content, and no receiver for field labels. Only
 * inviteWarningSection depends on another entry, and it reads inviteWarningFootnote when it runs.
 */
package com.selbelor.meet.social

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selbelor.meet.views.FormSection
import com.selbelor.meet.views.Footnote

/** Shared, capture-free composable slots used by the social (join, invite, device) views. */
object `ComposableSingletons$SocialViewsKt` {
  internal val joinText: @Composable RowScope.() -> Unit = {
    Text("Join")
  }

  internal val dismissText: @Composable RowScope.() -> Unit = {
    Text("Dismiss")
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val inviteText: @Composable RowScope.() -> Unit = {
    Text("Invite")
  }

  /**
   * This is an empty-state item for a lazy list. Its onSurfaceVariant colour follows the current
   * theme.
   */
  internal val nobodyOnlineContent: @Composable LazyItemScope.() -> Unit = {
    Text(
      "Nobody else is online right now.",
      color = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }

  /**
   * The gap between icon and text is 6 dp, narrower than the 8 dp that shareFileContent uses
   * below.
   */
  internal val invitePeopleContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.PersonAdd, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Invite people")
  }

  internal val moveCallHereText: @Composable RowScope.() -> Unit = {
    Text("Move call here")
  }

  internal val deviceNameLabel: @Composable () -> Unit = {
    Text("Device name")
  }

  /**
   * The placeholder shows an example value inside the field, while deviceNameLabel above names the
   * field.
   */
  internal val deviceNamePlaceholder: @Composable () -> Unit = {
    Text("New device name, e.g. Office laptop")
  }

  internal val doneText: @Composable RowScope.() -> Unit = {
    Text("Done", fontWeight = FontWeight.Bold)
  }

  internal val shareFileContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Share, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Share the invite file")
  }

  /**
   * The ColumnScope receiver lets inviteWarningSection pass this directly as FormSection's
   * content.
   */
  internal val inviteWarningFootnote: @Composable ColumnScope.() -> Unit = {
    Footnote("Anyone holding this invite can ask to join as you, so keep it to your own devices. It works once and expires in a few days.")
  }

  // Wraps the invite warning footnote above in a form section.
  internal val inviteWarningSection: @Composable LazyItemScope.() -> Unit = {
    FormSection(content = inviteWarningFootnote)
  }
}
