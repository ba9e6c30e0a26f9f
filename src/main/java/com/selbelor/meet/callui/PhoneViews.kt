package com.selbelor.meet.callui

import androidx.compose.runtime.MutableState
import com.selbelor.meet.call.CallStage

private suspend fun sendKeyDtmf(stage: CallStage, key: String, error: MutableState<String>) {
    val ok = stage.sfu.sendDtmf(key)
    // On success the empty message clears any earlier error.
    error.value = if (ok) "" else "That key did not reach the call."
}
