package com.selbelor.meet.call

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Single-flight renewal: starting a new renewal cancels the one in flight,
 * and [pending] tells whether one is still running.  `failed` receives
 * errors from `ask`.  [current] is the call generation: a renewal started
 * under an older generation discards its result (its `use` never runs). */
class SfuRenewal(private val scope: CoroutineScope, private val current: () -> Int) {
    private var task: Job? = null
    val pending get() = task?.isActive == true

    fun start(
        ask: suspend () -> Map<String, Any?>,
        use: suspend (Map<String, Any?>) -> Unit,
        failed: (Exception) -> Unit,
    ) {
        // Cancelling first means at most one renewal job is active; the older job's later
        // completion cannot clear the new task.
        task?.cancel()
        // The generation is captured before `ask` runs, so a generation change while it suspends
        // drops the result.
        val gen = current()
        // LAZY + explicit start: the assignment below happens before the
        // job can run, so its completion handler's identity check never
        // clears a task that has already replaced it.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // Cancellation is rethrown so a superseded renewal ends quietly instead of reaching
            // `failed`.
            val jwt = try { ask() } catch (e: CancellationException) { throw e }
                catch (e: Exception) { if (gen == current()) failed(e); return@launch }
            if (gen != current()) return@launch
            // Settled only here: the renewal no longer counts as pending
            // once its result is being applied.
            task = null
            use(jwt)
        }
        task = job
        job.invokeOnCompletion { if (task === job) task = null }
        job.start()
    }

    fun cancel() { task?.cancel(); task = null }
}
