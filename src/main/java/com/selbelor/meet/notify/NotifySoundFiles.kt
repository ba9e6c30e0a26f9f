package com.selbelor.meet.notify

// Every bundled sound file: ringtones, message sounds and the fixed extras.
object NotifySoundFiles {
    /**
     * Enum entries whose file is null are skipped.
     */
    val all = NotifyRingtone.entries.mapNotNull { it.file } +
        NotifyMessageSound.entries.mapNotNull { it.file } +
        listOf("waiting.wav", "sent.wav", "received.wav")

    /**
     * For example, "door-bell.wav" becomes "door_bell".
     */
    fun rawName(file: String) = file.removeSuffix(".wav").replace('-', '_')
}
