package com.selbelor.meet.chat

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/** The pure math behind voice and video notes — peak quantisation, display levels and waveform frames. */
object ClipWaveform {
    /**
     * Quantise a buffered clip's peak amplitudes into [buckets] 0...255 levels for the waveform
     * frame, taking the loudest sample in each of the equal time slices the buckets divide the
     * take into.
     */
    fun encode(
        peaks: List<Float>,
        buckets: Int = 64,
    ): ByteArray {
        // Empty peaks give an all-zero array of length buckets. A negative bucket count gives an
        // empty array.
        if (peaks.isEmpty() || buckets <= 0) return ByteArray(max(0, buckets))
        val count = peaks.size
        return ByteArray(buckets) { bucket ->
            val start = bucket * count / buckets
            // With 10 peaks and 4 buckets the slices are 0..2, 2..5, 5..7 and 7..10. With fewer
            // peaks than buckets, a slice is widened to at least one sample, so neighbouring bars
            // repeat a sample.
            val end = minOf(max(start + 1, (bucket + 1) * count / buckets), count)
            // The loudest sample of this slice alone, so each bar shows its own stretch of the take.
            val slice = peaks.subList(start, end).maxOfOrNull { abs(it) } ?: 0f
            // Levels above 127 wrap to negative bytes. bars masks them back.
            level(slice).toByte()
        }
    }

    // A peak as a waveform level, 0...255: the amplitude clamped to 0...1 and scaled. A
    // non-finite reading counts as silence.
    fun level(linear: Float): Int {
        if (!linear.isFinite()) return 0
        // For example, 0.5 becomes 127.5, which rounds to 128.
        return (min(max(linear, 0f), 1f) * 255f).roundToInt()
    }

    // decibels FS -> linear amplitude, capped at full scale. Non-finite readings and -160 dB
    // or below read as silence.
    fun linear(decibels: Float): Float {
        if (!decibels.isFinite() || decibels <= -160f) return 0f
        // For example, -6 dB gives about 0.501. Positive readings cap at 1.
        return minOf(1f, 10.0.pow(decibels / 20.0).toFloat())
    }

    /**
     * The waveform a note arrives with rendered to bar heights, each a fraction of the loudest
     * bucket with a thin floor, so a pause reads as a low bar rather than a gap in the wave.
     */
    fun bars(waveform: ByteArray): List<Double> {
        val levels = waveform.map { it.toInt() and 0xFF }
        val loudest = levels.maxOrNull() ?: 0
        return levels.map { level ->
            if (loudest > 0) {
                // 0.06 is the height floor that keeps a quiet bar visible.
                max(0.06, level.toDouble() / loudest)
            } else {
                // An all-zero waveform renders as floor-height bars. An empty one renders as no
                // bars.
                0.06
            }
        }
    }
}
