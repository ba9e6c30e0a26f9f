package com.selbelor.meet.notify

/** The decision taken for one push notification. */
data class NotifyDecision(
    var outcome: NotifyOutcome,
    /** `null` when no replacement text is set. */
    var text: NotifyText?,
    var sound: NotifySound = NotifySound.Keep,
    /** Extra data attached to the notification, kept separate from [text]. */
    var userInfo: Map<String, String> = emptyMap(),
) {
    companion object {
        /**
         * Records only the outcome, with no replacement text, the sound kept and no extra data.
         */
        fun unchanged(outcome: NotifyOutcome) = NotifyDecision(outcome, null)
    }
}
