/*
 * Models a file shared in chat, built from a loosely typed map and described for display by its
 * name and MIME type. `from` rejects entries with no usable id or size and fills the other fields
 * with defaults. `ext` is derived from the name, and `isImage`, `isRisky` and `getSymbol` all
 * depend on it. `sizeText` formats byte counts using 1000-based units.
 */
package com.selbelor.meet.core

import com.selbelor.meet.chat.ChatClip
import java.math.BigDecimal
import java.math.RoundingMode

/** A file shared in chat. */
data class ChatFile(
    val id: String,
    val name: String,
    val size: Long,
    val type: String,
    val sha256: String,
    val from: String,
    val fromName: String,
    val ts: Double,
    val scope: String,
    val with: String,
    val channel: String,
    val room: String,
    var clip: ChatClip? = null,
) {
    /**
     * A matching extension counts even when `type` is empty, so a file named "a.PNG" with no MIME
     * type is still an image.
     */
    val isImage: Boolean
        get() = type.startsWith("image/") || listOf("png", "jpg", "jpeg", "gif", "heic", "webp").contains(ext)

    val ext: String
        get() {
            // Only the last "/" segment is used. `index > 0` gives ".bashrc" an empty extension,
            // and a trailing dot also yields "". For example, "x/Photo.JPG" gives "jpg".
            val tail = name.substringAfterLast('/')
            val index = tail.lastIndexOf('.')
            return if (index > 0 && index != tail.length - 1) tail.substring(index + 1).lowercase() else ""
        }

    /** Whether the extension is on the risky list. */
    val isRisky: Boolean get() = ext in risky

    fun getSymbol(): String {
        // Images are checked before the extension table, so an image MIME type always maps to
        // "photo".
        if (isImage) return "photo"
        return when (ext) {
            "pdf" -> "doc.richtext"
            "doc", "docx", "pages", "rtf", "md", "txt" -> "doc.text"
            "xls", "xlsx", "numbers", "csv" -> "tablecells"
            "ppt", "pptx", "key" -> "rectangle.on.rectangle"
            "zip", "7z", "rar", "tar", "gz" -> "doc.zipper"
            "mp3", "wav", "m4a", "aac" -> "waveform"
            "mp4", "mov", "m4v" -> "film"
            else -> "doc"
        }
    }

    companion object {
        val risky = setOf("exe", "msi", "bat", "cmd", "ps1", "js", "vbs", "scr", "dmg", "pkg", "app", "sh", "jar")

        fun from(value: Any?): ChatFile? {
            // Any value that is not a map yields null.
            val dict = value as? Map<String, Any?> ?: return null
            val id = str(dict, "id") ?: return null
            if (id.isEmpty()) return null
            // A missing size becomes 0. A size that `chatInt` rejects against
            // `ChatLimits.fileSize` discards the whole file.
            val size = if (dict["size"] == null) 0L else chatInt(dict["size"], ChatLimits.fileSize) ?: return null
            return ChatFile(
                id, str(dict, "name") ?: "file", size, str(dict, "type") ?: "",
                str(dict, "sha256") ?: "", str(dict, "from") ?: "", str(dict, "from_name") ?: "",
                chatNumber(dict["ts"]) ?: .0, str(dict, "scope") ?: "",
                str(dict, "with") ?: "", str(dict, "channel") ?: "", str(dict, "room") ?: "",
                ChatClip.plain(dict["clip"])
            )
        }

        fun sizeText(bytes: Long): String {
            if (bytes == 0L) return "Zero KB"
            if (bytes < 1_000L) return if (bytes == 1L) "1 byte" else "$bytes bytes"
            val units = listOf("KB", "MB", "GB", "TB")
            // For example, 1_500_000 becomes 1500.0 here, then 1.5 after one loop pass with index
            // 1, which formats as "1.5 MB". The loop stops at "TB".
            var value = bytes / 1_000.0
            var index = 0
            while (value >= 1_000 && index < units.count() - 1) {
                value /= 1_000
                index += 1
            }
            // KB values are shown as whole numbers, MB values with one decimal place, and GB and
            // TB values with two.
            val scale = when (index) { 0 -> 0; 1 -> 1; else -> 2 }
            // `toPlainString` stops rounded values from printing in exponent form. For example,
            // 999_600 bytes rounds to 1000 KB and prints "1000 KB", not "1E+3 KB".
            return BigDecimal(value).setScale(scale, RoundingMode.HALF_EVEN).stripTrailingZeros().toPlainString() + " " + units[index]
        }
    }
}
