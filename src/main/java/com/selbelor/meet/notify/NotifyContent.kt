package com.selbelor.meet.notify

import com.selbelor.meet.core.JSONSerialization

/// Pure-data notification content that the renderer turns into a posted notification.
data class NotifyContent(
    val title: String = "",
    val subtitle: String = "",
    val body: String = "",
    val category: String = "",
    /// Conversation key used as the thread identifier.
    val threadID: String = "",
    val userInfo: Map<String, String> = emptyMap(),
    val sound: NotifySound = NotifySound.Keep,
    val timeSensitive: Boolean = false,
    val badge: Int? = null,
) {
    /// Encodes the content as JSON; `sound` is written as its string key.
    fun toJSON(): String = JSONSerialization.string(
        mapOf(
            "title" to title,
            "subtitle" to subtitle,
            "body" to body,
            "category" to category,
            "thread" to threadID,
            "info" to userInfo,
            "sound" to NotifyContent.soundKey(sound),
            "ts" to timeSensitive,
            "badge" to badge,
        ),
    )

    /**
     * `soundKey` and `sound` must stay in step so a sound survives the JSON round trip.
     */
    companion object {
        /// The sound's string key; `Named` keeps its file name after `file:`.
        fun soundKey(s: NotifySound): String = when (s) {
            // Nothing decodes "keep" explicitly; it reaches `Keep` through the fallback.
            NotifySound.Keep -> "keep"
            NotifySound.Silent -> "silent"
            NotifySound.System -> "system"
            NotifySound.SystemRingtone -> "ringtone"
            is NotifySound.Named -> "file:${s.file}"
        }

        /// Decodes a sound key; an unknown or missing key falls back to `Keep`.
        fun sound(key: String?): NotifySound = when {
            key == "silent" -> NotifySound.Silent
            key == "system" -> NotifySound.System
            key == "ringtone" -> NotifySound.SystemRingtone
            // Only one prefix is stripped: "file:chime.ogg" gives Named("chime.ogg"), and
            // "file:file:a" keeps "file:a".
            key != null && key.startsWith("file:") -> NotifySound.Named(key.removePrefix("file:"))
            else -> NotifySound.Keep
        }

        /// Decodes the JSON back to content, `null` when it is not a dictionary. Missing or mistyped keys take their defaults.
        fun fromJSON(text: String): NotifyContent? {
            val obj = JSONSerialization.dictionary(text.encodeToByteArray()) ?: return null
            // Non-string values inside `info` are dropped rather than failing the whole decode.
            val info: Map<String, String> = (obj["info"] as? Map<*, *>)
                ?.mapNotNull { (k, v) -> if (v is String) k as String to v else null }?.toMap() ?: emptyMap()
            return NotifyContent(
                title = obj["title"] as? String ?: "",
                subtitle = obj["subtitle"] as? String ?: "",
                body = obj["body"] as? String ?: "",
                category = obj["category"] as? String ?: "",
                threadID = obj["thread"] as? String ?: "",
                userInfo = info,
                sound = sound(obj["sound"] as? String),
                timeSensitive = obj["ts"] as? Boolean ?: false,
                badge = (obj["badge"] as? Number)?.toInt(),
            )
        }
    }
}
