package com.selbelor.meet.chat

import com.selbelor.meet.notify.NotifyMessageSound
import com.selbelor.meet.notify.NotifyRingtone

/**
 * The notification settings screen's words and choice lists, kept as literal strings that don't
 * depend on Android being present.
 */
object NotifySettingsWords {
    const val header = "Notifications"
    const val ringtone = "Ringtone"
    const val previews = "Show message previews"
    const val messageNotifications = "Message notifications"
    const val messageSound = "Message sound"
    const val openSettings = "Open Settings"
    /**
     * This is shown in place of the other settings when the system blocks notifications.
     */
    const val systemOff = "Notifications are off for Lucid Meet in your phone's Settings."

    // Why previews are forced off.
    const val forcedByOrganization = "Your organization turned off message previews."
    const val forcedByRelay = "Message previews are off on this relay."
    const val forcedByMember = "Message previews are off in this conversation because a member's organization turned them off."

    /**
     * Ends with a period, so [statusFooter] can add the clause after a single space.
     */
    const val footer = "Shows calls, messages and meeting invites. Calls ring like phone calls. Meeting reminders come from this phone."

    /** The clause added when calls show as notifications rather than call screens. */
    const val noCallKit = "Calls show as notifications in this region."

    /** The whole footer; the [noCallKit] clause is added when [callKitOn] is false. */
    fun statusFooter(callKitOn: Boolean): String = if (callKitOn) footer else "$footer $noCallKit"

    const val actAsIfNoCallKit = "Act as if CallKit is not allowed here"
    const val previewsFooter =
        "Messages are decrypted on this phone to show who sent them and what they said. The relay and Google see neither. Paired watches and computers that mirror phone notifications show previews too."
    const val chatSounds = "Play sounds in conversations"
    const val chatSoundsFooter =
        "A soft sound when your message is sent and when a message arrives in the conversation you are looking at. Follows the ring/silent switch."

    /**
     * List order is the order shown, with the phone's own sound last.
     */
    val ringtones: List<Choice<NotifyRingtone>> = listOf(
        Choice(NotifyRingtone.lucid, "Lucid"),
        Choice(NotifyRingtone.aurora, "Aurora"),
        Choice(NotifyRingtone.pulse, "Pulse"),
        Choice(NotifyRingtone.classic, "Classic"),
        Choice(NotifyRingtone.system, "Phone default"),
    )

    /**
     * Only message sounds offer "None"; a ringtone is always chosen.
     */
    val messageSounds: List<Choice<NotifyMessageSound>> = listOf(
        Choice(NotifyMessageSound.lucid, "Lucid"),
        Choice(NotifyMessageSound.droplet, "Droplet"),
        Choice(NotifyMessageSound.glass, "Glass"),
        Choice(NotifyMessageSound.marimba, "Marimba"),
        Choice(NotifyMessageSound.pop, "Pop"),
        Choice(NotifyMessageSound.system, "Phone default"),
        Choice(NotifyMessageSound.none, "None"),
    )

    /**
     * Pairs a setting value with the title shown for it.
     */
    data class Choice<T>(val value: T, val title: String)

    /** Why previews are forced off for this device right now: the organization first, the relay second. */
    fun forced(organization: Boolean, relay: Boolean): String? = when {
        // The organization is checked first, so when both are true its reason is shown; null means
        // previews are not forced.
        organization -> forcedByOrganization
        relay -> forcedByRelay
        else -> null
    }
}
