package com.selbelor.meet.chat

/// Shared notification labels.
object ChatNotifyWords {
    /// Swipe action of a sidebar row.
    fun swipe(off: Boolean): String = if (off) "Notifications on" else "Notifications off"

    /// Label of the Notifications submenu.
    const val submenu = "Notifications"

    /// Label for the default level of new channels.
    const val channelDefault = "Default for new channels"
}
