package com.selbelor.meet.call

import android.content.Context

import com.selbelor.meet.AppCore
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.NetworkWatch
import com.selbelor.meet.core.ScenePhase
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.files.FileTransfer
import com.selbelor.meet.notes.MeetingsSlice

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Wires the call domain into [AppCore]'s model: attaches the shared [CallEngine] and plugs it in
 * through the model's hooks (presence answers, network changes, the call-kit reporter and the join
 * path), so AppCore never imports the call feature. Runs once; later calls are no-ops.
 */
fun registerCallSlice(context: Context) {
    val engine = CallEngine.shared
    // engine.model is set below before any hook is installed, so it serves as the run-once guard
    // and keeps hooks from being added twice.
    if (engine.model != null) return

    val model = AppCore.shared.model
    // SupervisorJob keeps one failed launch from cancelling the scope; Main.immediate runs at once
    // when already on the main thread.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // The application context, since the shared engine outlives any single screen.
    engine.context = context.applicationContext
    engine.model = model
    CallSystemHooks.engine = engine

    registerMeetingsBridge()
    registerChatHooks(model)

    // Apply LucidAudioDevice's playout gain to the engine on the main thread.
    LucidAudioDevice.shared.onPlayoutGain = { gain ->
        scope.launch { engine.applyPlayoutGain(gain) }
    }

    NetworkWatch.hooks["call"] = { change -> engine.networkChanged(change) }
    // Tell the engine when a presence hello has been answered.
    model.helloHooks["call"] = { engine.presenceAnswered() }

    // The join path requested through the model.
    model.onJoinRequest = { room, identity ->
        CallSystemHooks.telecom?.willJoin(room)
        scope.launch {
            try {
                engine.join(room, identity)
            } catch (e: CancellationException) {
                // A cancelled join (the lobby left) is not logged as a failure, but its call-kit
                // report closes; then rethrow so the coroutine is cancelled.
                if (!engine.joined.value) CallSystemHooks.telecom?.left(room)
                throw e
            } catch (e: Exception) {
                // Log the failure; a join that never completed also closes the call-kit report.
                model.log("join $room: ${e.localizedDescription}")
                if (!engine.joined.value) CallSystemHooks.telecom?.left(room)
            }
        }
    }

    // Chain onto any existing handler instead of replacing it; the earlier one runs first.
    val prevJoined = engine.onJoined
    engine.onJoined = {
        prevJoined?.invoke()
        CallSystemHooks.telecom?.joined(engine.room.value)
    }
    val prevLeft = engine.onLeft
    engine.onLeft = {
        prevLeft?.invoke()
        // No longer joined: close the call-kit report and clear the caller notices.
        if (!engine.joined.value) {
            CallSystemHooks.telecom?.left(engine.room.value)
            model.callerNotices.value = emptyList()
        }
        // The app is already in the background, so let the model handle it now the call is gone.
        if (MeetModel.processPhase() == ScenePhase.background) model.wentToBackground()
    }

    val transfer = FileTransfer.shared
    transfer.attach(engine)

    MeetingsSlice.attach(engine.forMeetings)
    RemoteControl.shared.attach(engine)

    // Clear file transfers when the call winds down.
    val prevCallLeft = engine.onLeft
    engine.onLeft = { prevCallLeft?.invoke(); transfer.clear() }
}
