/*
 * Sends the single breakout_close action to the given call stage.
 */
package com.selbelor.meet.callui

import com.selbelor.meet.call.CallStage

suspend fun closeBreakout(stage: CallStage) {
    stage.act("breakout_close")
}
