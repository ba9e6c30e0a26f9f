package com.selbelor.meet.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Whether to tell the hub the person is at the screen.
 *
 * Reports on inactive AND on background, so a backgrounding that skips
 * .inactive still sends a report. */
object PresenceActivity {
    /** .active is the only phase that counts as at the screen. */
    fun active(phase: ScenePhase): Boolean? = when (phase) {
        ScenePhase.active -> true
        ScenePhase.inactive, ScenePhase.background -> false
    }

    /** Runs [post]. When not [active], a [hold] is taken first and released
     * once the post finishes. */
    fun send(
        active: Boolean,
        scope: CoroutineScope,
        hold: (String) -> () -> Unit,
        post: suspend () -> Unit,
    ): Job {
        // The hold is taken before launching, so it is in place before the post starts. Active
        // sends take no hold at all.
        val end = if (active) null else hold("presence-activity")
        // The hold ends even when the post throws; the throw still propagates.
        return scope.launch { try { post() } finally { end?.invoke() } }
    }
}
