package com.selbelor.meet.core

import java.util.concurrent.CancellationException

/** Reports the activity state and adopts the returned presence view if the session is unchanged. */
internal class SendActivityAction(private val client: RelayClient, private val session: String, private val active: Boolean, private val model: MeetModel) {
    suspend operator fun invoke() {
        try {
            val r = client.post(
                "/v1/activity",
                body = mapOf("session" to session, "active" to active),
                timeout = 10
            )
            // The view is dropped if the session changed while the request was in flight, or if
            // from returns null.
            PresenceView.from(r)?.let { if (model.session == session) model._myView.value = it }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; other errors are ignored.
            throw e
        } catch (_: Exception) {
        }
    }
}
