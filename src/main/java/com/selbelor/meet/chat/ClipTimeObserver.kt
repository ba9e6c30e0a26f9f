package com.selbelor.meet.chat

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job

/**
 * Keeps the elapsed time flowing while the player is playing. Cancels its poll
 * when released.
 */
internal class ClipTimeObserver(@Suppress("unused") val player: ExoPlayer,
                                val token: Job) {
    /** Stop the poll loop. */
    fun release() {
        // Cancelling the job ends the poll loop at its next delay. The player is not released
        // here.
        token.cancel()
    }
}
