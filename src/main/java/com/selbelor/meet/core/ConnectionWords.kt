/*
 * Fixed user-facing messages for connection failures, kept as constants so callers show the same
 * wording.
 */
package com.selbelor.meet.core

object ConnectionWords {
    const val secureFailed = "The secure connection failed"
    const val unreachable = "Cannot connect right now"
    const val timedOut = "The connection timed out."
    const val noAnswer = "The server sent no answer."
    const val notConnected =
        "Not connected right now. Try again when you are back online."
}
