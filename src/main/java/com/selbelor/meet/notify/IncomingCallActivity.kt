/*
 * Shows the incoming-call screen for the call whose UUID is in the "lucid.call" extra. onCreate
 * and onNewIntent both go through handle, which finishes unless TelecomCallProvider's snapshot
 * still lists that call. The answer action skips the UI. Otherwise Compose renders decline, which
 * requests End, and answer, which requests Answer and then brings the app's launch activity
 * forward.
 */
package com.selbelor.meet.notify

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import com.selbelor.meet.LucidTheme

import java.util.UUID

/**
 * Incoming-call screen shown over the lock screen. Answer opens the app;
 * Decline ends the call.
 */
class IncomingCallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        val uuid = intent.getStringExtra("lucid.call")
            ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        // Each snapshot entry pairs a UUID with its CallUpdate, and the caller name shown below
        // comes from that update.
        val entry = TelecomCallProvider.current?.snapshot()?.firstOrNull { it.first == uuid }
        // Unknown or no longer active call → close.
        if (uuid == null || entry == null) { finish(); return }
        // Answer action: answer right away without showing the screen.
        if (intent.action == "com.selbelor.meet.notify.CALL_ANSWER") {
            answer(uuid); return
        }

        setContent {
            LucidTheme {
                SystemIncomingCallView(
                    callerName = entry.second.localizedCallerName ?: "Lucid Meet",
                    onDecline = {
                        TelecomCallProvider.current?.request(CallAction.End(uuid)) {}
                        finish()
                    },
                    onAnswer = { answer(uuid) },
                )
            }
        }
    }

    private fun answer(uuid: UUID) {
        TelecomCallProvider.current?.request(CallAction.Answer(uuid)) {}
        packageManager.getLaunchIntentForPackage(packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(this)
        }
        // The call screen closes once the app is brought forward, and it still closes if the
        // package has no launch intent.
        finish()
    }
}
