package com.selbelor.meet.call

import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Adaptive quality ladder for the published camera and voice. Loss, rtt and
 * measured bandwidth step the camera or the voice down a rung; a run of quiet
 * samples steps them back up, with longer hold-downs after repeated flapping.
 */
class MeetQuality {
    var video = 0
    var audio = 0

    var good = 0
    var bad = 0
    var lastUp: Long? = null
    var lastDown: Long? = null
    var holds = 0
    var holdUntil: Long = 0
    var bwAt: Long = 0
    var flows = ""

    data class Camera(val bps: Int, val fps: Int, val scale: Double, val needBps: Double)

    fun step(loss: Double, rtt: Double?, bw: Double?, videoSeconds: Double?,
             connected: Boolean, sendVideo: Boolean, sendAudio: Boolean, now: Long): String? {
        // A change in what is being sent restarts the counters and the bandwidth clock.
        val flowsKey = (if (sendVideo) "v" else "") + (if (sendAudio) "a" else "")
        if (flowsKey != flows) {
            // Video starting up restarts the bandwidth clock, so a fresh stream gets 30 seconds
            // before bandwidth can push it down.
            if (sendVideo && !flows.contains("v")) bwAt = now
            flows = flowsKey; bad = 0; good = 0
        }
        /**
         * With no connection or nothing published, counters reset and no rung changes.
         */
        if (!connected || flowsKey.isEmpty()) { bad = 0; good = 0; return null }

        // Five minutes since the last step down: forget earlier hold-downs.
        lastDown?.let { d ->
            if ((now - d) / 1000.0 >= 300.0) {
                // Clearing lastUp too means the next drop after this quiet spell is not counted as
                // flapping.
                holds = 0; lastDown = null; lastUp = null
            }
        }

        /**
         * Bandwidth only counts after 30 s of video and 30 s since video started or last stepped
         * up.
         */
        val haveBw = sendVideo && bw != null && (videoSeconds ?: 0.0) >= 30.0 && (now - bwAt) / 1000.0 >= 30.0
        val needed = if (haveBw) camera[video].needBps else 0.0

        fun over(l: Double, r: Double?, maxLoss: Double, maxRtt: Double): Boolean =
            l > maxLoss || (r != null && r > maxRtt)
        val lossVideo = over(loss, rtt, videoLoss, videoRtt)
        val lowBW = haveBw && bw!! < needed
        val wantDownVideo = sendVideo && (lossVideo || lowBW)
        val wantDownAudio = sendAudio && over(loss, rtt, 0.1, 0.8)

        val lossReason = "loss ${(loss * 100).roundToInt()}%"
        val rttReason = "rtt ${"%.1fs".format(Locale.US, rtt ?: 0.0)}"
        var reason = ""
        var forVideo: Boolean? = null
        var wantDown = false
        var severe = false

        /**
         * Video goes first; voice is judged only when video is off or already at floor. One rung
         * moves per sample.
         */
        if (sendVideo && video < floor) {
            if (loss > videoLoss) reason = lossReason
            else if ((rtt ?: 0.0) > videoRtt) reason = rttReason
            else reason = "bw ${((bw ?: 0.0) / 1000).roundToInt()}kbps"
            forVideo = true; wantDown = wantDownVideo
            // Severe means loss over 10% or rtt over 0.8 s for video, 20% or 1.5 s for voice.
            severe = over(loss, rtt, 0.1, 0.8)
        } else if (sendAudio && audio < floor) {
            reason = if (loss > 0.1) lossReason else rttReason
            forVideo = false; wantDown = wantDownAudio
            severe = over(loss, rtt, 0.2, 1.5)
        }

        val fine = !wantDownVideo && !wantDownAudio
        /**
         * Quiet samples count even at the floor, so recovery can start as soon as the hold-down
         * ends.
         */
        good = if (fine) good + 1 else 0

        if (wantDown && forVideo != null) {
            bad += 1
            // A severe reading steps down at once; otherwise it takes two in a row.
            val needToBe = if (severe) 1 else 2
            // Returning here keeps the bad count for the next sample.
            if (bad < needToBe) return null
            if (forVideo) video += 1 else audio += 1
            bad = 0; good = 0
            // Stepping down again after a recovery lengthens the hold-down.
            val lu = lastUp
            val ld = lastDown
            // A step up since the last step down counts as flapping. With no step down yet, any
            // step up counts.
            if (lu != null && lu > (ld ?: Long.MIN_VALUE)) holds += 1
            // Past the end of holdDowns, the last entry repeats. Entries are seconds: an entry of
            // 8 gives holdUntil = now + 8000.
            val wait = CallEngine.holdDowns[min(holds, CallEngine.holdDowns.size - 1)]
            holdUntil = now + (wait.toDouble() * 1000).toLong()
            lastDown = now
            return reason
        }

        /**
         * Any sample that does not step down breaks the run of bad ones.
         */
        bad = 0
        if (good >= upSamples && now >= holdUntil) {
            // Voice climbs back before video.
            if (audio > 0 && sendAudio) { audio -= 1; good = 0; lastUp = now; return "recovered" }
            if (video > 0 && haveBw) { video -= 1; good = 0; lastUp = now; bwAt = now; return "recovered" }
        }
        return null
    }

    fun videoAtFloor(sendVideo: Boolean): Boolean = !sendVideo || video >= floor
    fun audioAtFloor(sendAudio: Boolean): Boolean = !sendAudio || audio >= floor

    val words: String
        get() {
            val c = camera[video]
            // Rung 2 reads "427x240 12 fps", since 640 / 1.5 rounds to 427.
            val tag = "video $video (${(640.0 / c.scale).roundToInt()}x${(360.0 / c.scale).roundToInt()} ${c.fps} fps), voice $audio (${MeetQuality.audio[audio] / 1000} kbps)"
            return tag
        }

    companion object {
        // Camera rungs from best to worst: bitrate, frame rate, downscale from
        // 640x360, and the bandwidth needed to stay on the rung.
        val camera = listOf(
            Camera(0, 24, 1.0, 280_000.0),
            Camera(220_000, 15, 1.0, 220_000.0),
            Camera(150_000, 12, 1.5, 165_000.0),
            Camera(100_000, 8, 2.0, 120_000.0),
        )
        val screen: List<Pair<Int, Int>> = listOf(
            Pair(1_500_000, 15),
            Pair(800_000, 8),
            Pair(400_000, 4),
            Pair(200_000, 2)
        )
        // Voice bitrates per rung.
        val audio = listOf(40_000, 24_000, 16_000, 12_000)

        const val videoLoss = 0.03
        const val videoRtt = 0.4
        const val upSamples = 5
        const val downSamples = 2
        const val floor = 3
    }
}
