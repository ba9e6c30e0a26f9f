/*
 * Holds fixed composable lambdas with a RowScope receiver, to be passed as row content such as
 * button bodies; as object fields, the same instances are reused every time. Each one draws a text
 * label.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Suppress("UNUSED")
object ComposableSingletonsCatchUpViews { 
  internal val catchUpText: @Composable RowScope.() -> Unit = {
    Text("Catch up")
  }

  /**
   * This is the only label here with a fixed color, white, instead of the inherited content color.
   */
  internal val liveText: @Composable RowScope.() -> Unit = {
    Text("Live", color = Color.White)
  }

  internal val skipToLiveText: @Composable RowScope.() -> Unit = {
    Text("Skip to live")
  }

  /**
   * The row places the icon and the text side by side, with 4 dp of start padding between them.
   * playContent repeats this layout.
   */
  internal val pauseContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Pause, contentDescription = null)
    Text("Pause", modifier = Modifier.padding(start = 4.dp))
  }

  internal val playContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.PlayArrow, contentDescription = null)
    Text("Play", modifier = Modifier.padding(start = 4.dp))
  }

  internal val sheetSkipToLiveText: @Composable RowScope.() -> Unit = {
    Text("Skip to live")
  }
}
