package com.selbelor.meet.views

/// Navigation destinations inside settings.
internal enum class SettingsRoute {
    /**
     * Renaming these lowercase constants changes their name() and valueOf() strings.
     */
    approvals,
    inviteSomeone,
}
