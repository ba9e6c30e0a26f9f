package com.selbelor.meet.watch

import com.selbelor.meet.call.CallEngine
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * Adapts the one `CallEngine` to the watch-shaped call contract — same detail as
 * [ChatStoreWatchSource] over `ChatStore`.
 */
class CallEngineWatchSource(private val engine: CallEngine) : WatchCallSource {

    /**
     * Collectors get only a change signal and must re-read the getters. Each of the four engine
     * flows counts, because its value is dropped.
     */
    override val changes: Flow<Unit> = merge(
        engine.joined,
        engine.room,
        engine.muted,
        engine.peers,
    ).map { }

    override val joined: Boolean get() = engine.joined.value

    override val room: String get() = engine.room.value

    /** The mute the companion shows, read from and written to the engine. */
    override var muted: Boolean
        get() = engine.muted.value
        set(on) = engine.setMuted(on)

    /**
     * The engine keeps joinedAt as epoch milliseconds. A null there stays null.
     */
    override val joinedAt: Instant? get() = engine.joinedAt.value?.let { Instant.ofEpochMilli(it) }

    override val peerCount: Int get() = engine.peers.value.size

    override suspend fun leave() {
        engine.leave()
    }
}
