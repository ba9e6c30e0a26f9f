/*
 * Holds the Unlink and Cancel button labels as shared RowScope lambdas; two separate fields render
 * the same Unlink text.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChatBridgeViews {
    @JvmField
    val unlinkButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Unlink")
    }

    @JvmField
    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    @JvmField
    val unlinkDialogButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Unlink")
    }
}
