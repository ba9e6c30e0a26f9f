/*
 * Asks the engine to refresh tracks for the observer's peer, and skips the call when that peer is
 * null.
 */
package com.selbelor.meet.call

fun refreshTracksOnTrack(observer: CallEngine.PeerObserver, engine: CallEngine) {
    observer.peer?.let { engine.refreshTracks(it) }
}
