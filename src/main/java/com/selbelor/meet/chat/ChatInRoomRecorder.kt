package com.selbelor.meet.chat

import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.StateFlow

/**
 * The in-room voice recorder's surface, provided by the host.
 */
interface ChatInRoomRecorder {
    /** Shows the recorder control. */
    fun show()

    /** Whether the recorder control is currently up. */
    val activeFlow: StateFlow<Boolean>

    /** Mounts the hosted recorder surface; [onDone] is called when it
     *  finishes. */
    @Composable
    fun StartView(isActive: Boolean, onDone: () -> Unit)
}
