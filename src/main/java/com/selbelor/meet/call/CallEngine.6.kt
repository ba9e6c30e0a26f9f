package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.CJSON
import com.selbelor.meet.chate2ee.ChatE2EEService
import com.selbelor.meet.chate2ee.ChatKind
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.NetworkWatch
import com.selbelor.meet.core.bool
import com.selbelor.meet.core.dict
import com.selbelor.meet.core.int_
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class CallEngine : CallEngineControl {

    private val _joined = MutableStateFlow(false)
    private val _lines = MutableStateFlow<List<ChatLine>>(emptyList())
    private val _lateHistory = MutableStateFlow(true)
    private val _relayWeak = MutableStateFlow(false)

    private var captionSendingSince: Long? = null

    private var relayStrainAt: Long? = null
    private val _room = MutableStateFlow("")
    private val _myPeer = MutableStateFlow("")

    private var model: MeetModel? = null
    private var pollAfter = 1
    private var captionSeq = 0
    private var pollTask: Job? = null


    // Recompute from both sources and publish only on an actual transition,
    // with one log line so the state is traceable.
    private fun refreshRelayWeak() {
        val now = now()
        val asSender = captionSendingSince?.let { now - it }
        val recent = relayStrainAt?.let { now - it }
        // Elapsed times are in milliseconds, so both are divided by 1000 to compare in seconds. A
        // strain 20 s ago keeps the link weak; at 31 s only a caption still sending past
        // relaySlowAfter does.
        val weak = (asSender != null && (asSender / 1000.0) > relaySlowAfter) || (recent != null && (recent / 1000.0) < 30.0)
        if (weak == _relayWeak.value) return
        _relayWeak.value = weak
        log("call: my relay link is ${if (weak) "very weak" else "steady again"}")
    }

    // One monotonic counter for my captions.
    fun nextCaptionSeq(): Int { captionSeq += 1; return captionSeq }

    // Mine is on screen at once under a local id, which is returned so the
    // stored copy can later be matched to it.
    fun addMyCaption(text: String, durMs: Int? = null): String {
        val id = UUID.randomUUID().toString().uppercase()
        appendLine(ChatLine(
            id = id, kind = "caption", sender = _myPeer.value,
            nick = "You", email = model?.identity?.value?.email ?: "",
            text = text, serverTime = System.currentTimeMillis() / 1000.0,
            durationMs = durMs))
        return id
    }

    // Stamps the server's sequence number onto my locally shown caption.
    fun confirmMyCaption(localID: String, stored: Map<String, Any?>) {
        // A reply without rseq leaves the local line untouched.
        val rseq = stored.int_("rseq") ?: return
        val arr = _lines.value.toMutableList()
        val i = arr.indexOfFirst { it.id == localID }
        // If the local line is gone, nothing is stamped.
        if (i >= 0) { arr[i] = arr[i].copy(rseq = rseq); setLines(arr) }
    }

    // The late-history room option (POST /v1/room/options). The server value
    // comes back in `options` and wins; without it the requested value is kept.
    suspend fun setLateHistory(on: Boolean) {
        val body = mutableMapOf<String, Any?>("late_history" to on)
        // When chat encryption is ready, catch-up for the current stay rides
        // the same call the option does.
        val e2ee = ChatE2EEService.shared
        val stay = _room.value; val list = e2ee.currentStay
        if (e2ee.ready && list.isNotEmpty())
            // The same catch-up value goes into the body and is handed to receiveCatchUp before
            // the post is sent.
            body["catchup"] = e2ee.catchUpOption(stay, list, on).also { e2ee.receiveCatchUp(it) }
        val reply = post("/v1/room/options", body)
        _lateHistory.value = (reply.dict("options")?.bool("late_history")) ?: on
    }

    // A reaction by its principal, so neither the peer id nor the name
    // changes who counts who; sealed only once everyone holds the key.
    @Throws(MeetError.Message::class)
    suspend fun react(lineID: String, emoji: String) {
        // Unless the room is encrypted and everyone in chat holds the key,
        // reactions go over plain /v1/react.
        val e2ee = ChatE2EEService.shared
        if (!e2ee.roomEncrypted || !CallE2EE.shared.everyoneInChat) {
            post("/v1/react", mapOf("scope" to "room", "id" to lineID, "emoji" to emoji))
            return
        }
        val email = model?.identity?.value?.email ?: ""
        val line = _lines.value.firstOrNull { it.id == lineID }
        val cur = line?.reactions?.get(emoji).orEmpty()
        // Toggle by principal: if my email already reacted with this emoji the event turns it off,
        // otherwise on. With no identity the email is empty.
        val on = !cur.contains(email)
        val body = CJSON.obj("emoji" to CJSON.str(emoji), "on" to CJSON.bool(on),
                         "n" to CJSON.int_(System.currentTimeMillis()))
        val sealed = e2ee.sealRoom(ChatKind.react, body, lineID)
        post("/v1/chat/event", mapOf("scope" to "room", "id" to lineID,
                                     "event" to sealed.mid, "enc" to sealed.enc))
        // Also applied locally so rendering doesn't wait on the server's echo.
        applyLineEvent(mapOf("id" to lineID, "event" to mapOf(
            "id" to sealed.mid, "from" to _myPeer.value, "principal" to email,
            "ts" to System.currentTimeMillis() / 1000.0, "enc" to sealed.enc)))
    }

    // A lost network leaves the call alone; on any other change while joined,
    // polling restarts if it was running.
    fun networkChanged(change: NetworkWatch.Change) {
        if (change == NetworkWatch.Change.lost || !_joined.value) return
        // A null pollTask means polling was never started, and a network change does not start it.
        val polling = pollTask != null
        if (polling) {
            log("call: network ${change.rawValue}; polling again")
            // Resumes from pollAfter, which starts at 1, so the restart keeps the current cursor.
            startPolling(pollAfter)
        }
    }

}
