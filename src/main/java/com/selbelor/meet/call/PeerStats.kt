package com.selbelor.meet.call

import kotlinx.coroutines.suspendCancellableCoroutine
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import kotlin.coroutines.resume

/**
 * One-shot stats snapshot for the peer connection.
 */
internal suspend fun peerStats(peer: CallPeer): RTCStatsReport = suspendCancellableCoroutine { cont ->
    peer.pc.getStats(RTCStatsCollectorCallback { report ->
        if (cont.isActive) cont.resume(report)
    })
}
