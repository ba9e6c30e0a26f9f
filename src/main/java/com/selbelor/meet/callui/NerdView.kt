package com.selbelor.meet.callui

import java.util.Locale

/** Pure formatting over [NerdStream] for the overlay. */
object NerdView {

    /** Per-stream detail: resolution, fps, loss + jitter, drops and freezes,
     *  RTCP, the limiting reason and outbound encoding level. */
    fun detail(s: NerdStream): String {
        val p = mutableListOf<String>()
        val w = s.width; val h = s.height
        if (w != null && h != null) p.add("${w.toInt()}x${h.toInt()}")
        val fps = s.fps
        if (fps != null) p.add(fix(fps, 0) + " fps")
        // Loss (lost count + fraction-lost %) and jitter are always shown
        p.add("lost " + fix(s.lost, 0) + " (" + fix(s.loss, 1) + "%)")
        p.add("jitter " + fix(s.jitter, 1) + " ms")
        s.dropped?.let { p.add("dropped " + it.toInt()) }
        s.freezes?.let { p.add("freezes " + it.toInt() + " (" + fix(s.freezeSec, 1) + " s)") }
        // Either counter alone shows both, with the missing one printed as "-".
        if (s.nack != null || s.pli != null) p.add("nack " + fix(s.nack, 0) + " pli " + fix(s.pli, 0))
        // A "none" reason is left out.
        s.limit?.takeIf { it != "none" }?.let { p.add("limited by $it") }
        s.level?.let { p.add("level " + fix(it, 2)) }
        return p.joinToString(", ")
    }

    /**
     * Null, NaN and infinite values print as "-". Locale.US keeps a dot as the decimal separator,
     * so fix(12.345, 1) gives "12.3".
     */
    fun fix(v: Double?, digits: Int): String =
        if (v == null || !v.isFinite()) "-" else "%.${digits}f".format(Locale.US, v)

    /**
     * 1_048_576 is 1024 squared, so 1536 bytes prints "1.5 KB".
     */
    fun bytes(n: Double?): String = when {
        n == null -> "-"
        n >= 1_048_576 -> "%.1f MB".format(Locale.US, n / 1_048_576)
        n >= 1024 -> "%.1f KB".format(Locale.US, n / 1024)
        else -> "${n.toInt()} B"
    }
}
