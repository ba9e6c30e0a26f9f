/*
 * Holds reusable button labels as composable lambdas with a RowScope receiver, so each can be
 * passed wherever row content is expected, such as a Material 3 button's content slot; the Stop
 * and Send variants pair an 18 dp icon with a 6 dp spacer before the text.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * The icon gets a null content description because the Text beside it already names the action for
 * accessibility.
 */
val stopButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Stop, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Stop")
}
val deleteButtonContent: @Composable RowScope.() -> Unit = { Text("Delete") }
val reRecordButtonContent: @Composable RowScope.() -> Unit = { Text("Re-record") }
val sendButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Send")
}
/**
 * Applies the current theme's bodySmall style, unlike the other labels, which use Text's default
 * style.
 */
val saveToFilesTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("Save to Files", style = MaterialTheme.typography.bodySmall)
}

val doneButtonContent: @Composable RowScope.() -> Unit = { Text("Done") }
