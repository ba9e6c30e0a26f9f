/*
 * Sends text as a breakout_message action.
 */
package com.selbelor.meet.callui

import androidx.compose.runtime.MutableState
import com.selbelor.meet.call.CallStage

suspend fun sendBreakoutMessage(stage: CallStage, text: String, message: MutableState<String>) {
    // The draft is kept unless act returns true.
    if (stage.act("breakout_message", mapOf("text" to text))) message.value = ""
}
