package com.selbelor.meet.core

import kotlinx.coroutines.CoroutineScope

/** Runs the due version check when the lifecycle starts. */
internal class CheckVersionOnStart(private val model: MeetModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // checkVersionIfDue decides whether a check is due; this always delegates.
        model.checkVersionIfDue()
    }
}
