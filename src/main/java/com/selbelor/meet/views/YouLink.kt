package com.selbelor.meet.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.selbelor.meet.chat.YouRoute

/// One Settings entry point. Not a data class: it has no structural
/// equals()/hashCode().
class YouLink(
    val route: YouRoute,
    val title: String,
    val icon: ImageVector,
    // Badge count, read where it renders; 0 when none is given.
    val badge: @Composable () -> Int = { 0 },
    // The screen for this route, handed a callback by the caller.
    val screen: @Composable (() -> Unit) -> Unit,
)
