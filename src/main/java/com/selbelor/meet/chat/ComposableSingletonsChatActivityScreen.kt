/*
 * Keeps the options icon, the clear-all prompt and its two button labels as composable lambdas
 * that are created once when the object initializes and then shared.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChatActivityScreen {
    @JvmField
    val activityOptionsIconLambda: @Composable () -> Unit = {
        Icon(Icons.Outlined.MoreHoriz, contentDescription = "Activity options")
    }

    @JvmField
    val clearAllActivityTextLambda: @Composable () -> Unit = {
        Text("Clear all activity on this phone?")
    }

    /**
     * The RowScope receiver means this label can only be invoked where a RowScope is available,
     * such as Material button content.
     */
    @JvmField
    val clearAllButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Clear all")
    }

    @JvmField
    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
