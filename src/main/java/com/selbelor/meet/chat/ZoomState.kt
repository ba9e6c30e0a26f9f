/*
 * Holds zoom and pan as Compose snapshot state, so composition that reads these values recomposes
 * when they change. The size must be set from layout first, because the pan limits are derived
 * from it.
 */
package com.selbelor.meet.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/** Scale clamps to 1…5 and the pan offset stays within the visible bounds — like holding a zoomed photo. */
class ZoomState {
    var scale by mutableFloatStateOf(1f)
    var offset by mutableStateOf(Offset.Zero)
    var size by mutableStateOf(IntSize.Zero)

    fun transform(zoom: Float, pan: Offset) {
        scale = (scale * zoom).coerceIn(1f, 5f)
        // Pan room is half the extra size: a 400 px width at scale 2 allows an offset of ±200.
        val limitX = size.width * (scale - 1) / 2
        val limitY = size.height * (scale - 1) / 2
        // At scale 1 there is no room to pan, so the offset snaps back to zero.
        offset = if (scale == 1f) Offset.Zero else Offset(
            (offset.x + pan.x).coerceIn(-limitX, limitX),
            (offset.y + pan.y).coerceIn(-limitY, limitY),
        )
    }

    fun toggle() {
        if (scale > 1f) { scale = 1f; offset = Offset.Zero } else scale = 2.5f
    }
}
