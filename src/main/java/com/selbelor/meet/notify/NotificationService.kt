package com.selbelor.meet.notify

import android.util.Log
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Rewrites one push within a deadline. Holds the delivery callback and a deadline timer until exactly one decision is delivered. A background worker computes the decision; if it misses the deadline, the best partial decision so far (or the unchanged original) is delivered with outcome timeout and the late decision is discarded.
 */
class NotificationService(
    var environment: NotifyServiceEnvironment,
    var deadline: Long = 5000,
    var clock: () -> Instant = { Instant.now() },
) {
    // Guards `contentHandler`, `original`, `best` and `generation`.
    private val lock = Any()
    private var contentHandler: ((NotifyContent) -> Unit)? = null
    private var original: NotifyContent? = null
    private var best: NotifyDecision? = null
    private var generation = 0L

    fun didReceive(data: Map<String, String>, category: String, contentHandler: (NotifyContent) -> Unit) {
        val original = NotifyService.original(data, category)
        val generation = synchronized(lock) {
            this.contentHandler = contentHandler
            this.original = original
            // Clears any partial decision left from a previous push.
            best = null
            ++this.generation
        }
        // The environment and the receipt time are captured, so later changes to these vars do not
        // reach this push's decision.
        val environment = this.environment
        val now = clock()
        timer.schedule({ deliverBest(generation) }, deadline, TimeUnit.MILLISECONDS)
        worker.execute {
            val decision = NotifyService.decide(data, category, now, environment) { current ->
                synchronized(lock) { if (this.generation == generation) best = current }
            }
            deliver(decision, generation)
        }
    }

    private fun deliverBest(generation: Long) {
        // Works on a copy, so the timeout outcome is not written into the decision the worker
        // keeps updating.
        val decision = synchronized(lock) { best?.copy() }
            ?: NotifyDecision.unchanged(NotifyOutcome.timeout)
        decision.outcome = NotifyOutcome.timeout
        deliver(decision, generation)
    }

    // Whichever of the worker and the timer gets here first delivers; the other finds no handler left.
    private fun deliver(decision: NotifyDecision, generation: Long) {
        val (handler, original) = synchronized(lock) {
            if (this.generation != generation) return
            // This `return` leaves `deliver` itself: the second caller finds the handler gone and
            // delivers nothing.
            val handler = contentHandler ?: return
            val original = original ?: return
            contentHandler = null
            this.original = null
            handler to original
        }
        try {
            Log.i("LucidMeetNotify", "outcome=${decision.outcome.rawValue}")
        } catch (_: RuntimeException) {
            // Logging must never block delivery.
        }
        // Runs outside the lock.
        handler(NotifyService.apply(decision, original))
    }

    private companion object {
        /**
         * Daemon threads shared by every instance, so they never keep the process alive.
         */
        val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "notify-deadline").apply { isDaemon = true }
        }
        /**
         * Each push gets its own thread; a worker that misses the deadline still finishes, and its
         * decision is discarded.
         */
        val worker: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "notify-push").apply { isDaemon = true }
        }
    }
}
