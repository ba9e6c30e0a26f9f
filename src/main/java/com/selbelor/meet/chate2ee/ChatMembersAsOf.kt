package com.selbelor.meet.chate2ee

// Devices first created no later than ten minutes after the send time; devices with an
// unknown creation time are kept.
object ChatMembersAsOf {
    fun devices(
        devices: List<ChatE2EE.DeviceRef>,
        firstCreated: Map<ChatE2EE.DeviceRef, Long>,  // seconds
        tsMs: Long,
    ): List<ChatE2EE.DeviceRef> = devices.filter { dev ->
        val created = firstCreated[dev] ?: return@filter true  // unknown -> kept
        // Seconds are scaled to milliseconds: a device created at 1000 s passes once tsMs reaches
        // 400000.
        created * 1000 <= tsMs + 10 * 60 * 1000
    }
}
