package com.selbelor.meet.watch

import java.time.Instant
import kotlinx.coroutines.flow.Flow

interface WatchCallSource {
    fun getMuted(): Boolean

    fun setMuted(on: Boolean)

    fun getPeerCount(): Int

    fun getJoined(): Boolean

    fun getJoinedAt(): Instant?

    fun getRoom(): String?

    suspend fun leave()

    /**
     * Emits only a signal; callers re-read the getters for current values.
     */
    val changes: Flow<Unit>
}
