package com.selbelor.meet.views

import android.net.Uri
import androidx.compose.runtime.Composable

/**
 * Per-tab content slots. Slots left null are not provided by the consumer.
 */
data class MainTabsContent(
    val activity: (@Composable () -> Unit)? = null,
    val chat: (@Composable () -> Unit)? = null,
    val calendar: (@Composable () -> Unit)? = null,
    val calls: (@Composable () -> Unit)? = null,
    val activityBadge: @Composable () -> Int = { 0 },
    val chatBadge: @Composable () -> Int = { 0 },
    val youSections: (@Composable () -> Unit)? = null,
    val youLinks: List<YouLink> = emptyList(),
    val settingsSections: (@Composable (
        (@Composable (onSignOut: () -> Unit) -> Unit) -> Unit
    ) -> Unit)? = null,
    val overlay: (@Composable () -> Unit)? = null,
    val banners: (@Composable () -> Unit)? = null,
    /** Optional URL handler; returns whether the URI was handled. */
    val openURL: ((Uri) -> Boolean)? = null,
    val joinedRoom: () -> String? = { null },
)
