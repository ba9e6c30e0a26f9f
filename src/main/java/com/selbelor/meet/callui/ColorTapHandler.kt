/*
 * Color swatch pointer handler that writes this swatch's color string into the shared
 * current-color state at the first press of every gesture.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** 颜色圆圈：按下即选中该颜色。*/
internal class ColorTapHandler(
    private val sel: String,
    private val curColor: MutableState<String>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture waits until all pointers lift before starting the next gesture, so one
        // press selects once.
        awaitEachGesture {
            awaitFirstDown()
            curColor.value = sel
        }
    }
}
