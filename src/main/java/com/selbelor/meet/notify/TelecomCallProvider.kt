package com.selbelor.meet.notify

import android.content.Context
import android.net.Uri
import android.telecom.DisconnectCause
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import com.selbelor.meet.call.CallEndpointInfo
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Self-managed Telecom calls via Jetpack Core-Telecom ([CallsManager]).
 * [Companion.make] registers the app with Telecom and publishes the provider
 * as [Companion.current]; [observedCalls] lists the calls currently tracked.
 */
class TelecomCallProvider private constructor(
    private val context: Context,
    internal val service: CallKitService,
    private val manager: CallsManager,
) : CallProviding {

    internal class Entry(
        val uuid: UUID,
        var update: CallUpdate,
        val incoming: Boolean,
        var control: CallControlScope? = null,
        val ended: CompletableDeferred<Int> = CompletableDeferred(),
        // Set once the user takes the call; separates a ringing incoming call
        // from an ongoing one.
        var answered: Boolean = false,
        // The latest audio endpoints available on this call.
        var endpoints: List<CallEndpointCompat> = emptyList(),
    )

    /**
     * Main.immediate keeps the Telecom callbacks and the launches below on the main thread, and
     * they run at once when already on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val entries = ConcurrentHashMap<UUID, Entry>()
    override val reportsEveryPush = false

    /**
     * This returns a copy, so later changes to the map do not affect it.
     */
    override fun observedCalls(): Set<UUID> = entries.keys.toSet()

    private fun attributes(e: Entry, direction: Int) = CallAttributesCompat(
        displayName = e.update.localizedCallerName ?: "Lucid Meet",
        address = Uri.fromParts(if (e.update.tel) "tel" else "lucid", e.update.remoteHandle, null),
        direction = direction,
        callType = CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
        callCapabilities = 0,
    )

    /**
     * Adds the call to the platform. [completion] is called once: with null
     * when Telecom hands over the call's control scope, or with the error if
     * adding failed. Completing [Entry.ended] disconnects the call.
     */
    private fun add(e: Entry, direction: Int, completion: (Throwable?) -> Unit) {
        // The entry is stored before Telecom has the call, so reportCallEnded and observedCalls
        // can see it while the call is being added. The catch below removes it if adding fails.
        entries[e.uuid] = e
        // Exactly-once completion: whichever path arrives first reports.
        var reported = false
        // `reported` is only read and set inside this coroutine, by the control-scope block or by
        // the catch, whichever comes first.
        scope.launch {
            try {
                val attrs = attributes(e, direction)
                manager.addCall(
                    callAttributes = attrs,
                    onAnswer = {
                        // User answered from the system UI: go active only if
                        // the service took the call, otherwise end it.
                        e.answered = true   // before any path that can report `ended`
                        if (service.answer(e.uuid)) callBecameActive(e)
                        else e.ended.complete(DisconnectCause.ERROR)
                    },
                    onDisconnect = {
                        if (entries.containsKey(e.uuid)) service.end(e.uuid)
                        finished(e)
                    },
                    onSetActive = { callBecameActive(e) },
                    onSetInactive = { service.audioDeactivated() },
                ) {
                    // The first control scope confirms the call exists on the
                    // platform.
                    e.control = this
                    if (!reported) { reported = true; completion(null) }
                    // Mirror this call's audio endpoints into the service.
                    launch {
                        availableEndpoints.collect {
                            e.endpoints = it
                            // With several calls, the service mirror holds whichever call's
                            // endpoint list was emitted most recently.
                            service.endpointsFlow.value = it.map(::info)
                        }
                    }
                    launch { currentCallEndpoint.collect { service.currentFlow.value = info(it) } }
                    // Mirror system mute changes into the service.
                    launch { isMuted.collect { service.setMuted(e.uuid, it) } }
                    // Disconnect on the platform once the call's end is reported.
                    launch {
                        // The deferred carries a DisconnectCause code. The first complete() wins
                        // and later ones are ignored, so the earliest end reason is the one used.
                        val cause = e.ended.await()
                        disconnect(DisconnectCause(cause))
                        // Both this path and onDisconnect may call finished. Only the first one
                        // does any work.
                        finished(e)
                    }
                }
            } catch (t: Throwable) {
                entries.remove(e.uuid)
                LucidCallService.update(context)
                // completion gets the throwable only if the control scope never arrived. A failure
                // after that point just drops the entry.
                if (!reported) { reported = true; completion(t) }   // the call was not created
            }
        }
    }

    /** System endpoint → UI mirror. */
    private fun info(ep: CallEndpointCompat) =
        CallEndpointInfo(ep.identifier.toString(), ep.name.toString(), ep.type)

    /** Counts the ongoing calls (a ringing incoming call is not counted),
     * refreshes the foreground service and activates audio. */
    internal suspend fun callBecameActive(e: Entry) {
        // A ringing incoming call is left out of the count. For example, one outgoing call plus
        // one unanswered incoming call counts as 1.
        service.setActiveCalls(entries.values.count { !it.incoming || it.answered })
        LucidCallService.update(context)
        service.audioActivated()
    }

    internal fun finished(e: Entry) {
        // A null result means the call was already finished, so repeat calls for the same uuid do
        // nothing.
        if (entries.remove(e.uuid) == null) return
        service.setActiveCalls(entries.values.count { !it.incoming || it.answered })
        // The last call clears the endpoint mirrors and releases audio.
        // Guarded by entries.remove above, so this runs once per call.
        if (entries.isEmpty()) {
            service.endpointsFlow.value = emptyList()
            service.currentFlow.value = null
            service.audioDeactivated()
        }
        LucidCallService.update(context)
    }

    private fun cause(r: CallEndedReason) = when (r) {
        CallEndedReason.failed -> DisconnectCause.ERROR
        CallEndedReason.unanswered -> DisconnectCause.MISSED
        CallEndedReason.answeredElsewhere -> DisconnectCause.ANSWERED_ELSEWHERE
        CallEndedReason.declinedElsewhere -> DisconnectCause.REMOTE
        CallEndedReason.remoteEnded -> DisconnectCause.REMOTE
    }

    // MARK: - CallProviding

    override fun reportNewIncomingCall(uuid: UUID, update: CallUpdate, completion: (Throwable?) -> Unit) {
        // A duplicate uuid is rejected without adding a second call to Telecom.
        if (entries.containsKey(uuid)) { completion(IllegalStateException("call exists")); return }
        val e = Entry(uuid, update, incoming = true)
        add(e, CallAttributesCompat.DIRECTION_INCOMING) { err ->
            if (err == null) LucidCallService.update(context)
            completion(err)
        }
    }

    override fun reportCallEnded(uuid: UUID, reason: CallEndedReason) {
        // An unknown uuid is ignored. If the call already has an end cause, this one is dropped.
        entries[uuid]?.ended?.complete(cause(reason))
    }

    override fun reportCallUpdated(uuid: UUID, update: CallUpdate) {
        val e = entries[uuid] ?: return
        e.update = update
        LucidCallService.update(context)
    }

    override fun reportOutgoingCallStartedConnecting(uuid: UUID) {
        LucidCallService.update(context)
    }

    override fun reportOutgoingCallConnected(uuid: UUID) {
        // Marks the outgoing call active on the platform.
        entries[uuid]?.let { scope.launch { it.control?.setActive() } }
    }

    override fun request(action: CallAction, completion: (Throwable?) -> Unit) {
        when (action) {
            // Outgoing call: once Telecom has the call, start it in the
            // service; if that fails, end the call with an error.
            is CallAction.Start -> {
                val e = Entry(action.uuid,
                    CallUpdate(remoteHandle = action.handle, localizedCallerName = "Lucid Meet"),
                    incoming = false)
                add(e, CallAttributesCompat.DIRECTION_OUTGOING) { err ->
                    if (err != null) completion(err)
                    else if (service.performStart(action.uuid)) completion(null)
                    else {
                        // The call already exists on the platform here, so it must be disconnected
                        // before the error is reported.
                        e.ended.complete(DisconnectCause.ERROR)
                        completion(IllegalStateException("no such call"))
                    }
                }
            }
            // Answer in the service first; only then answer on the platform
            // and go active.
            is CallAction.Answer -> {
                val e = entries[action.uuid]
                if (e == null) { completion(IllegalStateException("no such call")); return }
                scope.launch {
                    // The entry is marked answered only after the service accepts the call. On
                    // failure the call ends with ERROR instead.
                    if (service.answer(action.uuid)) {
                        e.answered = true
                        e.control?.answer(CallAttributesCompat.CALL_TYPE_AUDIO_CALL)
                        callBecameActive(e)
                        completion(null)
                    }
                    else {
                        e.ended.complete(DisconnectCause.ERROR)
                        completion(IllegalStateException("answer failed"))
                    }
                }
            }
            // End in the service, then disconnect: a still-ringing incoming
            // call as rejected, anything else as local.
            is CallAction.End -> {
                val e = entries[action.uuid]
                if (e == null) { completion(IllegalStateException("no such call")); return }
                service.end(action.uuid)
                // An unanswered incoming call ends as REJECTED, and every other call ends as
                // LOCAL. For example, an outgoing call or an answered incoming call both give
                // LOCAL.
                e.ended.complete(if (e.incoming && !e.answered) DisconnectCause.REJECTED else DisconnectCause.LOCAL)
                completion(null)
            }
        }
    }

    /** Switches audio to endpoint [id] on the first call that has a control
     * scope. */
    fun requestEndpoint(id: String) {
        // The map has no defined order, so "first" means whichever call with a control scope the
        // iteration yields first.
        val e = entries.values.firstOrNull { it.control != null } ?: return
        // The value is read into a local because `control` is a mutable property and cannot be
        // smart-cast.
        val control = e.control ?: return
        // An id that matches none of this call's latest endpoints does nothing.
        val target = e.endpoints.firstOrNull { it.identifier.toString() == id } ?: return
        scope.launch { control.requestEndpointChange(target) }
    }

    /** Recomputes the foreground notification. */
    fun ringtoneChanged() {
        LucidCallService.update(context)
    }

    /** The live calls, for [LucidCallService]'s foreground notification. The
     * flag is true while an incoming call is still ringing, not once it has
     * been answered. */
    internal fun snapshot(): List<Triple<UUID, CallUpdate, Boolean>> =
        entries.values.map { Triple(it.uuid, it.update, it.incoming && !it.answered) }

    companion object {
        /**
         * Volatile makes the published provider visible to threads other than the one that ran
         * make.
         */
        @Volatile
        var current: TelecomCallProvider? = null
            private set

        /** Registers the app with Telecom and publishes the provider; null if
         * that fails. */
        fun make(context: Context, service: CallKitService): TelecomCallProvider? {
            // Any exception from building the manager or registering with Telecom returns null and
            // leaves current unchanged.
            return try {
                val manager = CallsManager(context)
                manager.registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE)
                // The provider keeps the application context rather than the caller's context.
                val p = TelecomCallProvider(context.applicationContext, service, manager)
                current = p
                p
            } catch (e: Exception) { null }
        }
    }
}
