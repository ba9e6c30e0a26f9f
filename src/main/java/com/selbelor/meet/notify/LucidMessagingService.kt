package com.selbelor.meet.notify

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.selbelor.meet.core.AppPushService
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/** FCM entry point for the notify channels: `ch = alert` shows the rewritten notification, `ch = voip` hands the push to the call service, and `ch = background` runs a background refresh. Each path blocks until its work is done or its own wait runs out. */
class LucidMessagingService : FirebaseMessagingService() {

    /**
     * Runs on the messaging thread and blocks until the chosen channel's work finishes or its own
     * wait expires.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        when (PushChannel.of(data["ch"])) {
            PushChannel.alert -> alert(data)
            PushChannel.voip -> voip(data)
            PushChannel.background -> runBlocking {
                NotifyRefresh.handleBackgroundPush(applicationContext, data)
            }
            // A missing or unknown `ch` is dropped without showing anything.
            null -> Unit
        }
    }

    private fun alert(data: Map<String, String>) {
        val done = CountDownLatch(1)
        // A non-empty collapse key gives every push with that key the same id `push-<key>`;
        // otherwise a random UUID gives each push its own id.
        val id = data["collapse"]
            ?.takeIf { it.isNotEmpty() }
            ?.let { "push-$it" }
            ?: "push-${UUID.randomUUID()}"
        val service = NotificationService(LiveNotifyEnvironment(applicationContext))
        service.didReceive(data, data["cat"].orEmpty()) { content ->
            NotifyCenter.add(id, content)
            done.countDown()
        }
        // The wait outlasts the service's 5000 ms default deadline, so the timeout delivery
        // normally lands first; if nothing arrives, nothing is shown.
        done.await(7000, TimeUnit.MILLISECONDS)
    }

    private fun voip(data: Map<String, String>) {
        val done = CountDownLatch(1)
        CallKitService.shared.handleVoIPPush(data) { done.countDown() }
        // Returns after 10 s even if the call service never calls back.
        done.await(10, TimeUnit.SECONDS)
    }

    override fun onNewToken(token: String) {
        AppPushService.shared.gotToken(token)
    }
}
