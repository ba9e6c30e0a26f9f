package com.selbelor.meet.callui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selbelor.meet.call.CallStage

suspend fun planManualBreakout(
    stage: CallStage,
    people: List<CallPerson>,
    manual: MutableState<Boolean>,
    picks: SnapshotStateMap<String, Int>,
    count: MutableState<Int>,
) {
    // Manual placement sends an explicit person→room map (unpicked people are
    // spread round-robin); otherwise no map is sent.
    val assignments = if (manual.value) {
        // Example: count 3, unpicked index 3 goes to room 0. Picks above the last room clamp to
        // count - 1. Count must be at least 1.
        people.mapIndexed { index, person ->
            person.principal to (picks[person.principal] ?: (index % count.value)).coerceAtMost(count.value - 1)
        }.toMap()
    } else null
    stage.planBreakout(count.value, assignments)
}
