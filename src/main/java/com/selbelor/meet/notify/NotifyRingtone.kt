package com.selbelor.meet.notify

/**
 * The user's chosen incoming-call ringtone — one of the four bundled tones or the platform
 * default `system` ringtone.
 */
enum class NotifyRingtone {
    lucid,
    aurora,
    pulse,
    classic,

    /** The platform default ringtone. */
    system,
    ;

    /**
     * The case name is both the stored value and the file stem, so pulse plays "ring-pulse.wav".
     */
    val rawValue: String get() = name

    /** The bundled tone's file name, or null for the system default. */
    val file: String? get() = if (this == system) null else "ring-${rawValue}.wav"

    /** The [NotifySound] this selection plays. */
    val alertSound: NotifySound
        get() = file?.let { NotifySound.Named(it) } ?: NotifySound.SystemRingtone

    /**
     * Matching is exact and case-sensitive, and a null or unknown name gives lucid.
     */
    companion object {
        /** The default tone. */
        val standard: NotifyRingtone = lucid

        /** An unknown or absent value falls back to [standard]. */
        operator fun invoke(name: String?): NotifyRingtone =
            entries.firstOrNull { it.rawValue == name } ?: standard
    }
}
