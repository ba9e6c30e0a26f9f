package com.selbelor.meet.core

import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * After [ms] elapses, clears the incoming call and withdraws its notification,
 * unless the ringing invite is no longer [id].
 */
internal class IncomingRingTimeout(private val ms: Long, private val model: MeetModel, private val id: String) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A negative ms is clamped to zero, e.g. -500 waits 0 ms.
        delay(max(0L, ms))
        // Still ringing the same invite?
        if (model.incomingCall.value?.id != id) return
        model.incomingCall.value = null
        // With no notifications object, only the call state is cleared.
        model.notifications?.withdraw(id)
    }
}
