/*
 * Exposes an in-room recorder to chat code: activeFlow reports whether the recorder's state is
 * anything but Idle, show raises its shown flag, and StartView hands the same recorder to
 * InRoomStartView.
 */
package com.selbelor.meet

import androidx.compose.runtime.Composable
import com.selbelor.meet.chat.ChatInRoomRecorder
import com.selbelor.meet.notes.InRoomRecorder
import com.selbelor.meet.notes.InRoomStartView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Adapts an [InRoomRecorder] to [ChatInRoomRecorder]. */
internal class InRoomRecorderSource(
    private val recorder: InRoomRecorder,
    scope: CoroutineScope,
) : ChatInRoomRecorder {
    /**
     * Eager sharing starts collecting in scope at construction, and recorder.active is the value
     * until the first mapped state arrives.
     */
    override val activeFlow: StateFlow<Boolean> =
        recorder.state.map { it != InRoomRecorder.State.Idle }
            .stateIn(scope, SharingStarted.Eagerly, recorder.active)

    override fun show() {
        recorder.shown.value = true
    }

    @Composable
    override fun StartView(joined: Boolean, dismiss: () -> Unit) {
        InRoomStartView(recorder, joined = joined, dismiss = dismiss)
    }
}
