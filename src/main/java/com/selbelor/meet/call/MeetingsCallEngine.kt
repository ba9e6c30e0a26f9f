/*
 * Presents the core call engine through the captions engine contract without holding state of its
 * own. Scalar properties read the core flows' current values on every access, while `lines` and
 * `peers` are exposed as mapped flows that wrap each core item in `Line` or `Peer`. Callback
 * properties write straight through to the core engine, with the caption callback wrapped in both
 * directions. Caption batches are converted to core types on the way out, and their answers are
 * converted back.
 */
package com.selbelor.meet.call

import com.selbelor.meet.core.MeetModel
import java.time.Instant
import kotlinx.coroutines.flow.StateFlow

/**
 * Adapts the core CallEngine to the captions CallEngine contract.
 * Pure mapping; all observable state (`lines`, `peers`, …) is delegated to the core engine's flows.
 */
class MeetingsCallEngine(private val engine: CallEngine) : com.selbelor.meet.captions.CallEngine {

    /** A captions line backed by a core [ChatLine]. */
    class Line(val line: ChatLine) : com.selbelor.meet.captions.CallEngine.ChatLine {
        /**
         * Each getter reads the backing core line on every call, so the wrapper shows whatever the
         * core line currently holds.
         */
        override val id: String get() = line.id
        override val kind: String get() = line.kind
        override val from: String get() = line.from
        override val name: String get() = line.name
        override val principal: String get() = line.principal
        override val text: String get() = line.text
        override val ts: Double get() = line.ts
        override val late: Boolean get() = line.late
        override val durMs: Int? get() = line.durMs
        /**
         * The source enum leaves as its raw string, and `unwrap` matches that string back to an
         * enum entry.
         */
        override val sourceRaw: String get() = line.source.rawValue
    }

    class Peer(val peer: CallPeer) : com.selbelor.meet.captions.CallEngine.CallPeer {
        override val id: String get() = peer.id
        override val name: String get() = peer.name
        override val principal: String get() = peer.principal
        override val connection: String get() = peer.connection.value
        override val rawLoss: List<Double> get() = peer.rawLoss
        /**
         * A level string that `LinkLevel.from` cannot parse is treated as `LinkLevel.full`.
         */
        override fun hearing(myLevel: String): Boolean = peer.hearing(LinkLevel.from(myLevel) ?: LinkLevel.full)
    }

    override val model: MeetModel? get() = engine.model
    override val joined: Boolean get() = engine.joined.value
    override val room: String get() = engine.room.value
    override val myPeer: String get() = engine.myPeer.value
    /**
     * Epoch milliseconds become an Instant, so 0 maps to 1970-01-01T00:00:00Z. A null join time
     * stays null.
     */
    override val joinedAt: Instant? get() = engine.joinedAt.value?.let { Instant.ofEpochMilli(it) }
    override val link: StateFlow<String?> get() = engine.link
    override val level: String get() = engine.level.value.rawValue
    override val muted: Boolean get() = engine.muted.value
    override val recordingAdmissionPending: Boolean get() = engine.recordingAdmissionPending.value
    override val joinedLate: Boolean get() = engine.joinedLate
    override val externalRoute: Boolean get() = engine.externalRoute.value

    /**
     * Each mapping step wraps every core line in a new `Line`, keeping the list order.
     */
    override val lines: StateFlow<List<com.selbelor.meet.captions.CallEngine.ChatLine>> = MappedStateFlow(engine.lines) { it.map { l -> Line(l) } }
    override val peers: StateFlow<List<com.selbelor.meet.captions.CallEngine.CallPeer>> = MappedStateFlow(engine.peers) { it.map { p -> Peer(p) } }

    override var onJoined: (() -> Unit)?
        get() = engine.onJoined
        set(v) { engine.onJoined = v }
    override var onLeft: (() -> Unit)?
        get() = engine.onLeft
        set(v) { engine.onLeft = v }
    override var onWillJoin: (() -> Unit)?
        get() = engine.onWillJoin
        set(v) { engine.onWillJoin = v }
    /**
     * Every read of the getter builds a new lambda around the stored core callback. A value read
     * back is therefore never the same object that was assigned.
     */
    override var onCaption: ((com.selbelor.meet.captions.CallEngine.ChatLine) -> Unit)?
        get() = engine.onCaption?.let { f -> { l -> f(unwrap(l)) } }
        set(v) { engine.onCaption = v?.let { f -> { l -> f(Line(l)) } } }

    /**
     * A line made by this adapter yields its original core line. Any other implementation is
     * rebuilt field by field, and an unknown `sourceRaw` falls back to `Source.live`.
     */
    private fun unwrap(l: com.selbelor.meet.captions.CallEngine.ChatLine): ChatLine =
        (l as? Line)?.line ?: ChatLine(l.id, l.kind, l.from, l.name, l.principal, l.text, l.ts, durMs = l.durMs, late = l.late, source = ChatLine.Source.entries.firstOrNull { it.rawValue == l.sourceRaw } ?: ChatLine.Source.live)

    override fun peer(id: String): com.selbelor.meet.captions.CallEngine.CallPeer? = engine.peer(id)?.let { Peer(it) }
    override fun addMyCaption(text: String, durMs: Int): String = engine.addMyCaption(text, durMs)
    override fun confirmMyCaption(localID: String, stored: Map<String, Any?>) = engine.confirmMyCaption(localID, stored)
    override fun nextCaptionSeq(): Int = engine.nextCaptionSeq()

    /**
     * `map` keeps the batch order, so each answer stays at the same position as its caption.
     * Stored answers carry their line and refused answers carry their reason.
     */
    override suspend fun sendCaptions(batch: List<com.selbelor.meet.captions.CallEngine.CaptionOut>): List<com.selbelor.meet.captions.CallEngine.CaptionAnswer> =
        engine.sendCaptions(batch.map { CallEngine.CaptionOut(it.text, it.cseq, it.ageMs, it.durMs) }).map {
            when (it) {
                is CallEngine.CaptionAnswer.Stored -> com.selbelor.meet.captions.CallEngine.CaptionAnswer.Stored(it.line)
                is CallEngine.CaptionAnswer.Refused -> com.selbelor.meet.captions.CallEngine.CaptionAnswer.Refused(it.why)
            }
        }

    override fun noteCaption(from: String) = engine.noteCaption(from)
}
