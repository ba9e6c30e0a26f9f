package com.selbelor.meet.call

import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.dicts
import com.selbelor.meet.core.int_
import com.selbelor.meet.core.localizedDescription
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

public class CallEngine : CallEngineControl {
    // Relay client of the current call; polling stops once it is null.
    private var client: RelayClient? = null
    private var model: MeetModel? = null

    // Background scope for loops/timers, confined to the main thread.
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _myPeer: MutableStateFlow<String>
    private val _link: MutableStateFlow<String>
    private var pollTask: Job? = null

    // Highest event seq seen so far; sent as "after" on each poll.
    private var pollAfter: Int = 0

    private fun startPolling(start: Int) {
        pollTask?.cancel()
        pollAfter = start

        var mine: Job? = null
        // Long-polls relay events; after a failure either drops the call (seat gone) or backs off and retries.
        mine = scope.launch {
            var backoff: Double = 1.0
            while (this.isActive) {
                val c = client ?: return@launch
                try {
                    val r = c.get("/v1/events", mapOf("peer" to _myPeer.value, "after" to pollAfter.toString()), 40L)
                    // A superseded loop exits here, so it never moves pollAfter or the link state
                    // after a newer startPolling has begun.
                    if (!this.isActive || pollTask !== mine) return@launch
                    // Read the previous link state before marking the link connected: events after a reconnect are handled as a burst.
                    val wasRecovering = _link.value == "reconnecting"
                    if (_link.value != "connected") _link.value = "connected"
                    backoff = 1.0
                    val events = r.dicts("events") ?: emptyList()
                    for (e in events) {
                        // An event without seq leaves pollAfter as it is, and max keeps it from
                        // moving back: at 7, seq 5 stays 7.
                        pollAfter = max(pollAfter, e.int_("seq") ?: pollAfter)
                        // When handle returns false, the loop stops and the rest of the batch is
                        // skipped.
                        if (!handle(e, wasRecovering)) return@launch
                    }
                } catch (ce: CancellationException) {
                    return@launch // cancelled: stop without reconnecting
                } catch (ex: Exception) {
                    if (!this.isActive) return@launch // torn down mid-await → no reconnect/rejoin
                    if (CallRejoin.seatGone(ex, getHost() != null, c.relay, getModel()?.currentRelay)) {
                        dropped(ex.localizedDescription)
                        return@launch
                    }
                    _link.value = "reconnecting"
                    // The wait goes 1s, 2s, 4s, then 8s on each further failure, and resets to 1s
                    // after a successful poll.
                    delay((1000.0 * backoff).toLong())
                    backoff = min(backoff * 2.0, 8.0)
                }
            }
        }
        pollTask = mine
    }

}
