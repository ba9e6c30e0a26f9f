package com.selbelor.meet.callui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

object RoomChatView {
    val palette = listOf("👍", "❤️", "😂", "😮", "😢", "👏", "🎉", "🙏", "👀", "✅")
    fun time(ts: Double): String {
        // Zero or negative timestamps print nothing.
        if (ts <= 0) return ""
        // Values above 1e12 are taken as milliseconds. Smaller values are seconds, so 1.5e9
        // becomes 1.5e12.
        val ms = if (ts > 1e12) ts else ts * 1000
        return DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .format(Instant.ofEpochMilli(ms.toLong()).atZone(ZoneId.systemDefault()))
    }
}
