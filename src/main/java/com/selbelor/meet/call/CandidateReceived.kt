/*
 * Passes a received ICE candidate to the engine, but only while the observer holds a peer;
 * otherwise the candidate is dropped.
 */
package com.selbelor.meet.call

import livekit.org.webrtc.IceCandidate

fun candidateReceived(
    observer: CallEngine.PeerObserver,
    engine: CallEngine,
    candidate: IceCandidate
) {
    observer.peer?.let { engine.gotCandidate(it, candidate) }
}
