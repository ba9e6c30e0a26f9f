package com.selbelor.meet.call

import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.RelayNode
import com.selbelor.meet.core.RelaySelector
import com.selbelor.meet.core.RelaySettings
import com.selbelor.meet.core.getLocalizedDescription
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Rejoins a call after its connection dropped, retrying for a bounded window until the call is
 * joined again, the caller leaves, or the call is lost.
 */
object CallRejoin {
    /** How long a dropped connection is retried into the room before the call is called lost. */
    const val forMs = 120_000L

    /** The pause between attempts. */
    const val everyMs = 3_000L

    // Message texts that name the server as unreachable rather than a lasting refusal.
    private val connectionWords = listOf(
        "Not connected right now. Try again when you are back online.",
        "Cannot connect right now",
        "The connection timed out.",
        "The secure connection failed",
        "The server sent no answer."
    )

    /** The request body, marked as large when [large] is set. */
    fun body(body: Map<String, Any>, large: Boolean): Map<String, Any> {
        // The input map is left unchanged; an existing "large" entry is replaced with true.
        if (large) return body + ("large" to true)
        return body
    }

    /**
     * True when the call's seat is gone: the server answered 410, refused the request, or the call
     * moved off the presence relay.
     */
    fun seatGone(
        error: Throwable,
        hubHosted: Boolean,
        callRelay: RelaySettings?,
        presenceRelay: RelaySettings?
    ): Boolean {
        // A 410 counts as gone whatever the relays are.
        if (error is MeetError && error.status == 410) return true
        return RelaySelector.refused(error) || movedOff(hubHosted, callRelay, presenceRelay)
    }

    /** True when a call not hosted on the hub runs on a relay other than the presence relay. */
    fun movedOff(hubHosted: Boolean, callRelay: RelaySettings?, presenceRelay: RelaySettings?): Boolean =
        !hubHosted && callRelay != null && presenceRelay != null && callRelay != presenceRelay

    /**
     * The way back to the call, or null when there is none yet: presence is not online, there is no
     * presence relay, or its node is down.
     */
    fun way(
        hubHosted: Boolean,
        presenceState: String,
        presence: RelaySettings?,
        nodes: List<RelayNode>,
        selector: RelaySelector
    ): Way? {
        // A hub-hosted call needs neither presence nor a relay node.
        if (hubHosted) return Way(null)
        if (presenceState != "online" || presence == null) return null

        // A presence relay that is not among the known nodes is enrolled fresh.
        val node = nodes.firstOrNull { it.relay == presence } ?: RelayNode.enrollment(presence)
        // A down node gives no way, so the loop waits and asks again.
        if (selector.isDown(node)) return null

        return Way(node)
    }

    class Way(val node: RelayNode?)

    /** True when an error could still be a flap — the failures that deserve another attempt. */
    fun retries(error: Throwable): Boolean = when (error) {
        is CancellationException -> false
        is MeetError.UpdateRequiredError -> false
        is MeetError.Http -> RelaySelector.refused(error)
        // A message that names the server as unreachable is transient.
        is MeetError.Message -> connectionWords.any { error.message.startsWith(it) }
        // Everything else gets another attempt.
        else -> true
    }

    /**
     * Retries [attempt] until it succeeds, the caller is no longer in the call, or the deadline
     * `startedMs + forMs` passes; no attempt runs past that deadline.
     */
    suspend fun run(
        startedMs: Long,
        clock: () -> Long,
        stillIn: () -> Boolean,
        way: () -> Way?,
        attempt: suspend (RelayNode?) -> Unit,
        failed: (RelayNode, Throwable) -> Unit,
        log: (String) -> Unit = {}
    ): Outcome {
        // With startedMs 1_000 the deadline is 121_000.
        val deadline = startedMs + forMs
        var lastError: Throwable? = null

        while (true) {
            // The caller is no longer in the call.
            if (!stillIn()) return Outcome.Left

            val leftMs = deadline - clock()
            if (leftMs <= 0) {
                // With no failure seen, for example when no way was ever found, the call is lost
                // with the offline text.
                return Outcome.Lost(lastError?.getLocalizedDescription()
                    ?: connectionWords[0])
            }

            val w = way()
            if (w != null) {
                // Unit when joined, the failure when the attempt threw, null when time ran out.
                val outcome = withTimeoutOrNull(leftMs) {
                    try {
                        attempt(w.node)
                    } catch (e: CancellationException) {
                        // Timeouts from withTimeoutOrNull arrive as a CancellationException;
                        // rethrowing lets the block end in null instead of being treated as a
                        // failed attempt.
                        throw e
                    } catch (e: Exception) {
                        e
                    }
                }
                when (outcome) {
                    Unit -> return Outcome.Joined
                    // The attempt was cut off at the deadline.
                    null -> return Outcome.Lost(connectionWords[2])
                    is Exception -> {
                        // Left while the attempt ran.
                        if (!stillIn()) return Outcome.Left

                        val error = outcome
                        lastError = error
                        // A lasting refusal ends the rejoin at once instead of waiting out the
                        // window.
                        if (!retries(error)) return Outcome.Lost(error.getLocalizedDescription())
                        // Only a relay node is reported; a hub-hosted way has no node.
                        w.node?.let { failed(it, error) }
                        log(error.getLocalizedDescription())
                    }
                }
            } else {
                log("waiting for the connection")
            }

            // The pause is capped at the time left, so the loop wakes at the deadline and returns
            // Lost. With 2_000 ms left it waits 2_000, not 3_000; past the deadline it waits 0.
            delay(minOf(everyMs, deadline - clock()).coerceAtLeast(0L))
        }
    }

    sealed class Outcome {
        object Joined : Outcome() // back in the call
        object Left : Outcome() // the caller is no longer in the call
        class Lost(val words: String) : Outcome() // why the call was lost
    }
}
