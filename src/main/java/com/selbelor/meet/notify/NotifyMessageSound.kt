package com.selbelor.meet.notify

/** The user's message-notification sound (the `notify_message_sound` default). */
enum class NotifyMessageSound {
    lucid, droplet, glass, marimba, pop, system, none;

    /**
     * The case name is what NotifyPrefs stores, so renaming a case orphans saved choices.
     */
    val rawValue: String get() = name

    /** The bundled notification filename, or `null` for the OS default / silence. */
    val file: String? get() = when (this) {
        system, none -> null
        else -> "msg-$rawValue.wav"
    }

    val notificationSound: NotifySound? get() = when (this) {
        system -> NotifySound.System
        none -> null
        else -> file?.let { NotifySound.Named(it) }
    }

    companion object {
        val standard: NotifyMessageSound = lucid
        /**
         * Null or unknown stored names fall back to lucid instead of failing.
         */
        operator fun invoke(name: String?) = entries.firstOrNull { it.name == name } ?: standard
    }
}
