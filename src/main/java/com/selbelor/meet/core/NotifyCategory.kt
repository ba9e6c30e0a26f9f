package com.selbelor.meet.core

import com.selbelor.meet.notify.NotifyPrefs
import com.selbelor.meet.notify.NotifySound

/**
 * The notification categories' action buttons, and the sound message-like notifications post
 * with. The action ids are the ones [AppCallNotifications.handle] acts on.
 */
object NotifyCategory {
    /** One action button on a notification. */
    data class ActionSpec(
        val id: String,
        val title: String,
        /** Opens the app (an activity) rather than running in the background. */
        val foreground: Boolean = false,
        /** Asks for a typed reply, handed over as the tap's text. */
        val textInput: Boolean = false,
        val textInputPlaceholder: String = "",
        /** Offered on the lock screen only once the device is unlocked. */
        val authenticationRequired: Boolean = false,
    )

    /** The buttons of [category]; categories without actions get none. */
    fun actions(category: String): List<ActionSpec> = when (category) {
        "LM_INVITE" -> listOf(ActionSpec("JOIN", "Join", foreground = true))
        "msg" -> listOf(
            ActionSpec("REPLY", "Reply", textInput = true, textInputPlaceholder = "Reply", authenticationRequired = true),
        )
        "mtg" -> listOf(
            ActionSpec("ACCEPT", "Accept", authenticationRequired = true),
            ActionSpec("MAYBE", "Maybe", authenticationRequired = true),
            ActionSpec("DECLINE", "Decline", authenticationRequired = true),
        )
        "remind" -> listOf(ActionSpec("JOIN", "Join", foreground = true))
        "missed" -> listOf(ActionSpec("CALL_BACK", "Call back", foreground = true))
        "call" -> listOf(
            ActionSpec("ANSWER", "Answer", foreground = true),
            ActionSpec("DECLINE_CALL", "Decline"),
        )
        else -> emptyList()
    }

    /** The user's message sound; "none" posts silently. */
    fun messageSound(): NotifySound = NotifyPrefs.messageSound.notificationSound ?: NotifySound.Silent
}
