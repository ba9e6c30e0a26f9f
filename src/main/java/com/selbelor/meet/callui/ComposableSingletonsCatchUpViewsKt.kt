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

/**
 * Each value is a single shared instance, so every caller reuses the same row-scoped lambda.
 */
@Suppress("UNUSED")
object ComposableSingletonsCatchUpViews { 
  internal val `lambda$-904104099`: @Composable RowScope.() -> Unit = {
    Text("Catch up")
  }

  /**
   * White overrides the surrounding content colour.
   */
  internal val `lambda$-1411352805`: @Composable RowScope.() -> Unit = {
    Text("Live", color = Color.White)
  }

  internal val `lambda$1271352638`: @Composable RowScope.() -> Unit = {
    Text("Skip to live")
  }

  /**
   * Icon has no content description because the following text already labels it. Padding
   * separates text from icon.
   */
  internal val `lambda$1144476208`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Pause, contentDescription = null)
    Text("Pause", modifier = Modifier.padding(start = 4.dp))
  }

  internal val `lambda$-2059451447`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.PlayArrow, contentDescription = null)
    Text("Play", modifier = Modifier.padding(start = 4.dp))
  }

  internal val `lambda$-45551189`: @Composable RowScope.() -> Unit = {
    Text("Skip to live")
  }
}
