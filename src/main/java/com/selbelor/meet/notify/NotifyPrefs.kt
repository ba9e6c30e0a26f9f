package com.selbelor.meet.notify

import com.selbelor.meet.core.Defaults

/**
 * Notification preferences stored in [Defaults]: previews, ringtone, message sound,
 * chat sounds and the debug "act as if no CallKit" switch.
 */
object NotifyPrefs {
    // Caller-provided defaults; falls back to the standard defaults when unset.
    private var custom: Defaults? = null

    var defaults: Defaults
        get() = custom ?: Defaults.standard
        set(value) {
            // Later reads and writes all use this store, and nothing resets it back to the
            // standard one.
            custom = value
        }

    /**
     * These strings are the stored keys, so renaming one loses saved settings. Previews and chat
     * sounds check for the key first, so they read as on until written.
     */
    private const val previewsKey = "notify_previews"
    private const val ringtoneKey = "notify_ringtone"
    private const val messageSoundKey = "notify_message_sound"
    private const val chatSoundsKey = "chat_sounds"
    /**
     * Ignored unless debugBuild is set, so release builds report actAsIfNoCallKit as false even
     * when this key is stored.
     */
    private const val noCallKitKey = "notify_debug_no_callkit"

    /** Whether this is a debug build. */
    @Volatile var debugBuild: Boolean = false

    /** Defaults to on. */
    var previews: Boolean
        get() = if (defaults.contains(previewsKey)) defaults.bool(previewsKey) else true
        set(value) = defaults.set(previewsKey, value)

    /** The ringtone for incoming calls. */
    var ringtone: NotifyRingtone
        get() = NotifyRingtone(defaults.string(ringtoneKey))
        set(value) = defaults.set(ringtoneKey, value.rawValue)

    /** The sound for message notifications. */
    var messageSound: NotifyMessageSound
        get() = NotifyMessageSound(defaults.string(messageSoundKey))
        set(value) = defaults.set(messageSoundKey, value.rawValue)

    /** Defaults to on. */
    var chatSounds: Boolean
        get() = if (defaults.contains(chatSoundsKey)) defaults.bool(chatSoundsKey) else true
        set(value) = defaults.set(chatSoundsKey, value)

    /** Behave as if CallKit is unavailable; only honored in debug builds. */
    var actAsIfNoCallKit: Boolean
        get() = debugBuild && defaults.bool(noCallKitKey)
        set(value) = defaults.set(noCallKitKey, value)
}
