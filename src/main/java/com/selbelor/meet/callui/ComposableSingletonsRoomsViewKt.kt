/*
 * Stores the rooms screen's fixed room-name label and leave text as shared composable lambdas,
 * reused on every call.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the rooms view.
internal object ComposableSingletonsRoomsView {
    internal val roomNameLabel: @Composable () -> Unit =
        {
            Text(
                text = "Room name"
            )
        }
    /**
     * Uses CallRed instead of the theme's default text colour.
     */
    internal val leaveText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Leave",
                color = CallRed
            )
        }
}
