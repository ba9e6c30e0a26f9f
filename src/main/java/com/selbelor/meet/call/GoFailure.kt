package com.selbelor.meet.call

import com.selbelor.meet.core.getLocalizedDescription
import java.util.concurrent.CancellationException

/** Run the join; returns null on success, else the message to surface. */
internal suspend fun CallEngine.goFailure(
    room: String,
    host: Map<String, Any?>?,
): String? {
    try {
        join(room, host)
        return null
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled join propagates instead of becoming an error
        // message.
        throw e
    } catch (e: Exception) {
        return e.getLocalizedDescription()
    }
}
