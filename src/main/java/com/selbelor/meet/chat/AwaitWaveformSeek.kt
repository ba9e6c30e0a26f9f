package com.selbelor.meet.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Follows the first pointer until it lifts, then seeks to its last x position
 * as a fraction of the bar width.
 */
internal suspend fun AwaitPointerEventScope.awaitWaveformSeek(onSeekState: State<((Double) -> Unit)?>) {
    // Unconsumed is not required, so a press another handler already took still starts a seek.
    val down = awaitFirstDown(requireUnconsumed = false)
    var x = down.position.x
    var ev = awaitPointerEvent()
    while (true) {
        val change = ev.changes.firstOrNull() ?: break
        x = change.position.x
        if (!change.pressed) break
        ev = awaitPointerEvent()
    }
    // Zero width would divide by zero, and drags past an edge clamp: x 150 on width 100 seeks to
    // 1.0.
    val w = size.width.coerceAtLeast(1)
    val frac = (x / w.toFloat()).toDouble().coerceIn(0.0, 1.0)
    onSeekState.value?.invoke(frac)
}
