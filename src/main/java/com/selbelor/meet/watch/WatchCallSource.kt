package com.selbelor.meet.watch

import java.time.Instant
import kotlinx.coroutines.flow.Flow

interface WatchCallSource {
    var muted: Boolean

    val peerCount: Int

    val joined: Boolean

    val joinedAt: Instant?

    val room: String

    suspend fun leave()

    /**
     * Emits only a signal; callers re-read the properties for current values.
     */
    val changes: Flow<Unit>
}
