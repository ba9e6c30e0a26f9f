/*
 * Asks the engine to refresh tracks for the observer's peer, and does nothing when the observer
 * has no peer.
 */
package com.selbelor.meet.call

fun refreshTracksOnAddTrack(observer: CallEngine.PeerObserver, engine: CallEngine) {
    observer.peer?.let { engine.refreshTracks(it) }
}
