/*
 * Resumes the waiting coroutine with the stats report, and skips it once the continuation is
 * cancelled or already resumed.
 */
package com.selbelor.meet.call

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

private class StatsDeliveredCallback(private val cont: CancellableContinuation<RTCStatsReport>) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        if (cont.isActive) cont.resume(report)
    }
}
