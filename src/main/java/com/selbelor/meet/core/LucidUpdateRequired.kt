/*
 * Process-wide broadcast of update-required events to all current collectors.
 */
package com.selbelor.meet.core

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

// Process-wide bus for upgrade-required events.
object LucidUpdateRequired {
    private val flow = MutableSharedFlow<UpdateRequired>(extraBufferCapacity = 16)
    val events: SharedFlow<UpdateRequired> = flow

    fun post(update: UpdateRequired) {
        // Without replay, events posted before anyone collects are dropped.
        flow.tryEmit(update)
    }
}
