/*
 * Sends invitations for the chosen principals to a room, then passes any returned pair to the
 * model's join callback and closes the sheet. Failures go to the error state, and the busy flag is
 * reset the same way as for device requests.
 */
package com.selbelor.meet.social

import androidx.compose.runtime.MutableState
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.localizedDescription
import kotlin.coroutines.cancellation.CancellationException

suspend fun inviteRequest(
    model: MeetModel,
    room: String,
    host: Map<String, Any?>,
    onDismiss: () -> Unit,
    chosen: MutableState<Set<String>>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // The cast assumes a nullable string-and-map pair. A null result, or no onJoinRequest set,
        // skips joining but still dismisses.
        @Suppress("UNCHECKED_CAST")
        val invite = model.invite(chosen.value.toList(), room, host) as Pair<String, Map<String, Any?>>?
        invite?.let { model.onJoinRequest?.invoke(it.first, it.second) }
        onDismiss()
    } catch (e: CancellationException) {
        busy.value = false
        throw e
    } catch (e: Exception) { error.value = e.localizedDescription }
    busy.value = false
}
