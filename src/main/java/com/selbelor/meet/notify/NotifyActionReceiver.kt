package com.selbelor.meet.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selbelor.meet.core.AppCallNotifications

/** Handles a tap or action on a notification: removes the delivered notification and hands the tap to `AppCallNotifications`, keeping the broadcast alive until it is handled. */
class NotifyActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The receiver may be the first code run in the process, so the center is installed first.
        NotifyCenter.install(context)
        val tap = NotifyCenter.tap(intent)
        intent.getStringExtra("lucid.id")?.let { NotifyCenter.removeDelivered(listOf(it)) }
        // The broadcast stays alive until the handler's completion calls `finish`.
        val pending = goAsync()
        AppCallNotifications.shared.handle(tap) { pending.finish() }
    }
}
