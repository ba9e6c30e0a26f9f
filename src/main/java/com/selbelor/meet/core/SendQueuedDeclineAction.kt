/*
 * Posts one settle request that marks a queued invite declined, then removes that id from the
 * model's queuedDeclines list and logs the outcome.
 */
package com.selbelor.meet.core

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/** Sends one queued decline. An error with a status drops it from the queue; other failures keep it queued. */
internal class SendQueuedDeclineAction(private val client: RelayClient, private val session: String, private val decline: QueuedDecline, private val model: MeetModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            client.post(
                "/v1/invite/settle",
                body = mapOf("session" to session, "id" to decline.id, "how" to "declined")
            )
            // Matches by id, so any duplicate entries with this id are removed together.
            model.queuedDeclines = model.queuedDeclines.filter { it.id != decline.id }
            model.log("invite: declined id=${decline.id}")
        } catch (e: CancellationException) {
            // Rethrown so that cancellation ends the coroutine instead of being logged and
            // swallowed.
            throw e
        } catch (e: MeetError) {
            if (e.status != null) {
                model.queuedDeclines = model.queuedDeclines.filter { it.id != decline.id }
                model.log("invite: decline id=${decline.id}: ${e.message}")
            } else model.log("invite: decline id=${decline.id} kept: ${e.message}")
        } catch (e: Exception) {
            // Any other failure leaves queuedDeclines unchanged; only the log records it.
            model.log("invite: decline id=${decline.id} kept: ${e.localizedDescription}")
        }
    }
}
