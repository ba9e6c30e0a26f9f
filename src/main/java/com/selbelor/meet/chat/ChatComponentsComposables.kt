/*
 * Supplies shared slot contents: an empty lambda for RowScope slots, an empty one for plain slots,
 * and a back-arrow icon described as "Back" for accessibility.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

val emptyRowScopeContent: @Composable RowScope.() -> Unit = {}

val backIconContent: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
}

// Empty slot content.
val emptyContent: @Composable () -> Unit = { }
