package com.selbelor.meet.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.util.UUID

/** Ends the call whose UUID is carried in the intent. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing or malformed UUID drops the broadcast without any effect.
        val uuid = intent.getStringExtra("lucid.call")
            ?.let { runCatching { UUID.fromString(it) }.getOrNull() } ?: return
        // With no current provider nothing happens, and any request error is ignored.
        TelecomCallProvider.current?.request(CallAction.End(uuid)) {}
    }
}
