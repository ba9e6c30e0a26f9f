package com.selbelor.meet.chat

import java.io.File
import java.io.FileInputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Formatting, container sniffing, and the transport arithmetic for clips.
 */
object ClipFormat {

    /** Playback speeds offered. */
    val speeds: List<Float> = listOf(1.0f, 1.5f, 2.0f)

    /** Seek step in seconds. */
    const val seekStep: Double = 5.0

    /**
     * "4:07" style elapsed/duration time.
     */
    fun time(seconds: Double): String {
        // Non-finite input shows as 0:00. Negatives clamp to zero and fractions are dropped, so
        // 247.9 gives "4:07".
        val total = if (seconds.isFinite()) max(0.0, floor(seconds)).toInt() else 0
        val m = total / 60
        val s = (total % 60).toString().padStart(2, '0')
        return "$m:$s"
    }

    /** The word for a playback speed: "1x", "1.5x" or "2x". */
    fun speedWords(rate: Float): String = when (rate) {
        1.0f -> "1x"
        2.0f -> "2x"
        else -> "1.5x"
    }

    /** The next playback speed after [rate], wrapping back to 1x. */
    fun nextSpeed(rate: Float): Float {
        // An unknown rate restarts at 1x rather than stepping. The modulo wraps 2x back to 1x.
        val i = speeds.indexOf(rate)
        if (i < 0) return 1.0f
        return speeds[(i + 1) % speeds.size]
    }

    /**
     * Seek to now + [by], clamped to 0...duration.
     */
    fun seek(now: Double, by: Double, duration: Double): Double =
        min(max(0.0, now + by), max(0.0, duration))

    /** What a clip file's bytes say it is. */
    enum class Container { mp4, matroska, unknown }

    /**
     * Read the container from the first bytes of a file: an mp4 "ftyp" box,
     * a Matroska EBML header, or unknown.
     */
    fun sniff(head: ByteArray): Container {
        // Bytes are masked to 0..255 so signed Kotlin bytes can match constants like 0xDF. A head
        // too short for a check falls through to unknown.
        val b = head.take(12).map { it.toInt() and 0xFF }
        // An mp4 file needs the "ftyp" box type at offsets 4..7. The first four bytes, the box
        // size, are ignored.
        if (b.size >= 8 && b[4] == 0x66 && b[5] == 0x74 && b[6] == 0x79 && b[7] == 0x70) {
            return Container.mp4
        }
        if (b.size >= 4 && b[0] == 0x1A && b[1] == 0x45 && b[2] == 0xDF && b[3] == 0xA3) {
            return Container.matroska
        }
        return Container.unknown
    }

    /** [sniff] applied to a file on disk. An unreadable file is unknown. */
    fun sniff(file: File): Container = try {
        // readNBytes returns fewer than 12 bytes for a short file, and sniff tolerates that.
        sniff(FileInputStream(file).use { it.readNBytes(12) })
    } catch (e: Exception) {
        Container.unknown
    }

    /** A default file name for a clip recorded [at], like "Audio clip yyyy-MM-dd HHmm.m4a". */
    fun fileName(kind: ChatClip.Kind, at: Instant): String {
        // Formatting uses the device's zone, so the same instant gets different names in different
        // zones. "HHmm" has no separator, so 14:05 gives "1405".
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HHmm", Locale.US)
            .withZone(ZoneId.systemDefault())
        val prefix = if (kind == ChatClip.Kind.audio) "Audio clip" else "Video clip"
        val ext = if (kind == ChatClip.Kind.audio) "m4a" else "mp4"
        return "$prefix ${fmt.format(at)}.$ext"
    }

    /** The MIME type a clip of [kind] uploads under. */
    fun mime(kind: ChatClip.Kind): String =
        if (kind == ChatClip.Kind.audio) "audio/mp4" else "video/mp4"

    /** A spoken description of a clip, its kind and duration. */
    fun label(clip: ChatClip, playable: Boolean = true): String {
        val kind = if (clip.kind == ChatClip.Kind.audio) "Audio clip" else "Video clip"
        val body = "$kind, ${spokenDuration(clip.durationMs / 1_000.0)}"
        return if (playable) body else "$body, cannot play on this phone"
    }

    /** A duration spoken like "2 minutes 7 seconds". */
    fun spokenDuration(seconds: Double): String {
        // This rounds to the nearest second, while time() floors. For 126.6 s it says "2 minutes 7
        // seconds" but time() shows "2:06".
        val total = max(0, seconds.roundToLong().toInt())
        val m = total / 60
        val s = total % 60
        // Only exactly 1 is singular, so zero reads "0 seconds".
        val secondsPart = "$s second${if (s == 1) "" else "s"}"
        return when {
            // Under a minute, the minutes part is left out.
            m == 0 -> secondsPart
            else -> "$m minute${if (m == 1) "" else "s"} $secondsPart"
        }
    }

    /** The shown line when a picked clip is in a container this phone cannot play. */
    const val cannotPlay: String =
        "This clip was recorded in a format this phone cannot play. Open it on a computer to play it."
}
