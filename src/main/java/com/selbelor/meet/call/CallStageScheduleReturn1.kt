package com.selbelor.meet.call

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.max

// Goes back to the main room at [at] (seconds), unless the call has ended or we are already there.
internal suspend fun CallStage.scheduleReturn(at: Double, main: String) {
    // A past [at] clamps to 0 ms. For example, 2.5 s ahead waits 2500 ms.
    val waitMs = (max(0.0, at - nowSeconds()) * 1000).toLong()
    delay(waitMs)
    val engine = engine ?: return
    // Stop here if the coroutine was cancelled during the wait.
    if (!kotlinx.coroutines.currentCoroutineContext().isActive) return
    if (!engine.joined.value || engine.room.value == main) return
    go(main)
}
