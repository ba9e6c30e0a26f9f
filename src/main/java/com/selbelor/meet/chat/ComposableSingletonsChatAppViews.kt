/*
 * Provides fixed composable lambdas, created once and shared: a Remove label, two separate fields
 * that both render Cancel, and a 16dp close icon described as Dismiss.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsChatAppViews {
    /**
     * The color comes from MaterialTheme at composition time, so the label follows whichever color
     * scheme is active where it is drawn.
     */
    @JvmField
    val removeButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Remove", color = MaterialTheme.colorScheme.error)
    }

    @JvmField
    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    @JvmField
    val cancelDialogButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    @JvmField
    val dismissIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = "Dismiss",
            modifier = Modifier.size(16.dp)
        )
    }
}
