package com.selbelor.meet.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Closes the replaced relay client after a 10 s delay. */
internal class PresenceCloseAction(private val old: RelayClient) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // If the coroutine is cancelled during this delay, close is still called.
        try {
            delay(10_000)
        } finally {
            old.close()
        }
    }
}
