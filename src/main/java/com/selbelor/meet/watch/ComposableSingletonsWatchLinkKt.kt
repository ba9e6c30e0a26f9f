package com.selbelor.meet.watch

import androidx.compose.runtime.Composable

// Shared composable content for the watch link: the watch settings section.
internal object ComposableSingletonsWatchLinkKt {
    /**
     * Kept in an object, so every read gets the same lambda instance.
     */
    val watchSettingsSection: @Composable () -> Unit = {
        WatchSettingsSection()
    }
}
