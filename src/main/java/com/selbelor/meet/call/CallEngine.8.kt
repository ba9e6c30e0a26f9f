package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.ChatE2EEService
import com.selbelor.meet.core.PhoneSwitch
import com.selbelor.meet.core.bool
import com.selbelor.meet.core.dict
import com.selbelor.meet.core.dicts
import com.selbelor.meet.core.str
import kotlinx.coroutines.flow.MutableStateFlow

class CallEngine : CallEngineControl {
    private var onCaption: ((ChatLine) -> Unit)? = null
    private val _room = MutableStateFlow<String?>(null)
    private val _myPeer = MutableStateFlow<String?>(null)
    private val _lines = MutableStateFlow<List<ChatLine>>(listOf())
    private val _recording = MutableStateFlow<Set<String>>(setOf())
    private val _recordingPaused = MutableStateFlow<Set<String>>(setOf())
    private val _recordingRequests = MutableStateFlow<List<Map<String, Any?>>>(emptyList())
    val _notice = MutableStateFlow<String?>(null)
    private val _lateHistory = MutableStateFlow(false)

    // Returns false when the event ends this call's session.
    private suspend fun handle(e: Map<String, Any?>, burst: Boolean = false): Boolean {
        // The stage sees each event first; false stops it here.
        if (!CallStage.shared.event(this, e)) return false
        // Every event the stage lets through also reaches CallE2EE, whatever its type, before the
        // type dispatch below.
        CallE2EE.shared.event(e)
        when (str(e, "type")) {
            "phone_switch" -> {
                // A switch for another room or phone state is ignored and the session keeps
                // running.
                if (!PhoneSwitch.applies(e, _room.value, CallStage.shared.phone.value)) return true
                log("call: a phone caller joined ${_room.value}; rejoining as a phone stay")
                // Drops the session at once; returning false ends this call's event handling so
                // the rejoin can start.
                dropped("phone_switch", atOnce = true)
                return false
            }
            "join" -> {
                val p = str(e, "peer") ?: return true
                // Peers are built here only without SFU media, never for this side, and never
                // twice for a repeated join.
                if (!sfuMedia && p != _myPeer.value && peer(p) == null) {
                    makePeer(p, str(e, "name") ?: "", str(e, "principal") ?: "", false)
                }
            }
            "signal" -> {
                val f = str(e, "from"); val d = dict(e, "data")
                if (f != null && d != null) signal(f, d)
            }
            "leave" -> {
                val p = str(e, "peer")
                if (p != null) removePeer(p)
            }
            "weak" -> {
                val p = str(e, "peer")
                if (p != null && p != _myPeer.value) {
                    val weak = bool(e, "weak") ?: false
                    val peer = peer(p)
                    if (peer != null) {
                        // An unchanged flag returns early, so repeated reports post no new system
                        // line. An unknown peer still gets a line each time.
                        if (peer.weak.value == weak) return true
                        peer.weak.value = weak
                    }
                    // Prefers the local peer's name, then the event's name; empty strings are
                    // skipped, with "Someone" as the last fallback.
                    val who = listOfNotNull(peer?.name, str(e, "name")).firstOrNull { it.isNotEmpty() } ?: "Someone"
                    appendLine(systemLine(if (weak) "$who's link is very weak: their words may arrive late, in bursts." else "$who's link recovered."))
                }
            }
            "moved" -> {
                val name = str(e, "to_label") ?: ""
                leave()
                _notice.value = movedNotice(name)
                return false
            }
            "recording" -> {
                val p = str(e, "peer")
                if (p != null) {
                    if (bool(e, "on") == true) {
                        _recording.value = _recording.value + p
                        // Paused is tracked only for peers that are recording; each "on" event
                        // sets or clears it.
                        _recordingPaused.value = if (bool(e, "paused") == true) _recordingPaused.value + p else _recordingPaused.value - p
                    } else {
                        _recording.value = _recording.value - p
                        // Stopping also clears the paused mark and drops the pending request with
                        // the same id.
                        _recordingPaused.value = _recordingPaused.value - p
                        val req = str(e, "request")
                        if (req != null) _recordingRequests.value = _recordingRequests.value.filter { str(it, "request") != req }
                    }
                }
            }
            "recording_request" -> {
                val req = str(e, "request")
                // Requests are kept once per request id, and this side's own requests are never
                // queued.
                if (req != null && str(e, "peer") != _myPeer.value && _recordingRequests.value.none { str(it, "request") == req }) {
                    _recordingRequests.value = _recordingRequests.value + listOf(e)
                }
            }
            "recording_admitted" -> admitRecordingParticipant(dicts(e, "members") ?: emptyList())
            // The host changed a room option: announce it and store any catch-up it carries.
            "room_options" -> {
                val enabled = bool(e, "late_history") ?: false
                val by = if (str(e, "peer") == _myPeer.value) "You" else str(e, "by")?.takeIf { it.isNotEmpty() } ?: "Someone"
                appendLine(systemLine(if (enabled) "$by let late joiners catch up on this call." else "$by turned off catch-up for late joiners."))
                _lateHistory.value = enabled
                dict(e, "catchup")?.let { ChatE2EEService.shared.receiveCatchUp(it) }
            }
            "removed" -> {
                // This side was removed: leave and say by whom.
                val name = str(e, "name")?.takeIf { it.isNotEmpty() }
                log("call: removed from ${_room.value} by ${name ?: "the host"}")
                leave()
                _notice.value = if (name != null) "$name removed you from the call." else "The host removed you from the call."
                return false
            }
            "react" -> {
                val msgId = str(e, "id")
                val emoji = str(e, "emoji")
                val principal = str(e, "principal")
                // A reaction to a line not held here is dropped (idx stays -1).
                val idx = if (msgId != null) _lines.value.indexOfFirst { it.id == msgId } else -1
                if (emoji != null && principal != null && idx >= 0) {
                    val all = _lines.value.toMutableList()
                    val list = (all[idx].reactions[emoji] ?: emptyList()).toMutableList()
                    // "on" adds a principal at most once; "off" removes every copy.
                    if (bool(e, "on") == true) { if (!list.contains(principal)) list.add(principal) }
                    else list.removeAll { it == principal }
                    val map = all[idx].reactions.toMutableMap()
                    // An emoji whose list empties is removed, so the map never holds empty lists.
                    if (list.isEmpty()) map.remove(emoji) else map[emoji] = list
                    all[idx] = all[idx].copy(reactions = map)
                    setLines(all)
                }
            }
            "chat_event" -> if (str(e, "scope") == "room") applyLineEvent(e)
            "chat", "caption" -> {
                // Events replayed in a burst are marked with the burst source.
                val l = line(e); val condensed = if (burst) l.copy(source = ChatLine.Source.burst) else l
                // Note every seq, captions included, before the known() short-circuit.
                noteRseq(condensed.rseq)
                if (!known(condensed)) {
                    appendLine(condensed)
                    if (condensed.kind == "caption") onCaption?.invoke(condensed)
                }
            }
            "ended" -> {
                val r = str(e, "room")
                // A phone call that ended (the phone hung up): leave and tell the user.
                if (str(e, "why") == "phone_hangup" && (r == null || r == _room.value)) {
                    log("call: phone call ended in ${_room.value}")
                    leave()
                    _notice.value = "The phone call ended."
                    return false
                }
            }
        }
        // Unhandled types keep the session going.
        return true
    }

}
