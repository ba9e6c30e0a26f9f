/*
 * Holds fixed composable text labels. phoneNumberLabel has no receiver, so it fits any composable
 * slot, while both Done labels need a RowScope caller.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
object ComposableSingletonsPhoneViews { 
  internal val phoneNumberLabel: @Composable () -> Unit = {
    Text("Phone number")
  }

  internal val keypadDoneText: @Composable RowScope.() -> Unit = {
    Text("Done")
  }

  internal val addSheetDoneText: @Composable RowScope.() -> Unit = {
    Text("Done")
  }
}
