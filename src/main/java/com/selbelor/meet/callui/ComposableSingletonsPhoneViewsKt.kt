package com.selbelor.meet.callui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
object ComposableSingletonsPhoneViews { 
  /**
   * Has no RowScope receiver, so it fits a plain composable slot rather than a row.
   */
  internal val `lambda$-1561777931`: @Composable () -> Unit = {
    Text("Phone number")
  }

  internal val `lambda$-503040364`: @Composable RowScope.() -> Unit = {
    Text("Done")
  }

  internal val `lambda$514561535`: @Composable RowScope.() -> Unit = {
    Text("Done")
  }
}
