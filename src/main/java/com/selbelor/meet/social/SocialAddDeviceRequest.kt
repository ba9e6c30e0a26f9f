/*
 * Sends a new-device request with the current label and clears the label on success. A caught
 * failure's description goes into the error state. Busy is reset on success, caught failure or
 * cancellation.
 */
package com.selbelor.meet.social

import androidx.compose.runtime.MutableState
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.localizedDescription
import kotlin.coroutines.cancellation.CancellationException

suspend fun addDeviceRequest(
    model: MeetModel,
    label: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        model.requestNewDevice(label.value)
        label.value = ""
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still ends, so busy must be cleared first or
        // it would stay true.
        busy.value = false
        throw e
    } catch (e: Exception) { error.value = e.localizedDescription }
    busy.value = false
}
