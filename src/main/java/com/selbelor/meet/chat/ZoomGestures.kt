/*
 * Follows one touch sequence from the first press until no pointer is down, passing each
 * qualifying event's zoom and pan to the state.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

suspend fun AwaitPointerEventScope.zoomGestures(oneFinger: Boolean, state: ZoomState) {
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val pointers = event.changes.count { it.pressed }
        // Two or more fingers always transform; a single finger does only when oneFinger is set
        // and scale exceeds 1, so drags on an unzoomed view stay unconsumed for other handlers.
        if (pointers >= 2 || (oneFinger && state.scale > 1f && pointers == 1)) {
            state.transform(event.calculateZoom(), event.calculatePan())
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
