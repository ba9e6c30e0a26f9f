/*
 * Sends breakout_open using the minutes state, read once.
 */
package com.selbelor.meet.callui

import androidx.compose.runtime.MutableState
import com.selbelor.meet.call.CallStage

suspend fun openBreakout(stage: CallStage, minutes: MutableState<Int>) {
    val m = minutes.value
    // Zero or negative minutes omit the minutes entry.
    stage.act("breakout_open", if (m > 0) mapOf("minutes" to m) else emptyMap())
}
