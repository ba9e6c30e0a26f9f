/*
 * Reports the peer connection's new state to the engine for the observer's peer, and does nothing
 * when that peer is null.
 */
package com.selbelor.meet.call

import livekit.org.webrtc.PeerConnection

fun peerConnectionChanged(
    observer: CallEngine.PeerObserver,
    engine: CallEngine,
    newState: PeerConnection.PeerConnectionState
) {
    observer.peer?.let { engine.peerConnected(it, newState) }
}
