package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.notify.NotifyPreview

import java.util.LinkedHashMap

/// The notification preview text of a message.
object ChatNotifyPreview {
    /// Real text with mentions resolved to names (newlines → spaces, 300-char cap, forwards get the
    /// "Forwarded:" lead). Kind phrases only when there is no text at all. `names` maps a mentioned id to
    /// its display name.
    fun text(m: ChatMessage, names: (String) -> String): String {
        val map = LinkedHashMap<String, String>()
        for (u in m.mentions) map[u] = names(u)
        // Resolve mentions, clean and collapse first, then cut.
        val mentioned = NotifyPreview.collapse(
            NotifyPreview.clean(NotifyPreview.mentionText(m.text, m.mentions, map)))
        // The "Forwarded: " lead is added before cutting, so it counts toward the 300-character
        // cap.
        if (mentioned.isNotEmpty()) return NotifyPreview.cut(if (m.forwarded != null) "Forwarded: $mentioned" else mentioned, 300)
        if (m.files.size == 1) {
            val f = m.files.first()
            // The clip kind is checked before the MIME type, so a clip is never labelled a photo.
            if (f.clip?.kind == ChatClip.Kind.audio) return "Sent a voice clip"
            if (f.clip?.kind == ChatClip.Kind.video) return "Sent a video clip"
            if (f.type.startsWith("image/")) return "Sent a photo"
            return NotifyPreview.cut("Sent a file: ${NotifyPreview.collapse(NotifyPreview.clean(f.name))}", 300)
        }
        // With no files, a poll comes next. Otherwise the generic phrase is used.
        if (m.files.size > 1) return "Sent ${m.files.size} files"
        m.poll?.let { return NotifyPreview.cut("Started a poll: ${NotifyPreview.collapse(NotifyPreview.clean(it.question))}", 300) }
        return "Sent a message"
    }
}
