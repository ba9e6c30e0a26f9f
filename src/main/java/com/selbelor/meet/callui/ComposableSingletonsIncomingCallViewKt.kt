/*
 * Holds one fixed composable lambda that draws the "Open App Tester" label as RowScope content.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
object ComposableSingletonsIncomingCallView { 
  internal val openAppTesterText: @Composable RowScope.() -> Unit = {
    Text("Open App Tester")
  }
}
