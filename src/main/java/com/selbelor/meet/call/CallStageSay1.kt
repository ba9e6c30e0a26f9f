package com.selbelor.meet.call

import kotlinx.coroutines.delay

// Clears a toast after its hold, which is longer when it carries an action. Only clears if still
// the latest, so a newer toast that arrived meanwhile isn't wiped by this one's timer.
internal suspend fun CallStage.clearAfterHold(actionTitle: String?, toast: StageToast) {
    // The hold is 5 s for a plain toast and 10 s when it has an action.
    delay(if (actionTitle == null) 5000L else 10000L)
    if (_toast.value?.id == toast.id) _toast.value = null
}
