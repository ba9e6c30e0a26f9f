/*
 * The call engine as the caption pipeline uses it. It covers peers and whether they hear us,
 * caption sequence numbers, batched caption sending with one answer per caption, local caption
 * bookkeeping, chat lines, and join state with hook callbacks. CaptionService wraps onJoined,
 * onLeft and onCaption. It sends outbox batches and matches each answer to its caption by
 * position. For captions the relay stored, it calls confirmMyCaption with the local id that
 * addMyCaption returned.
 */
package com.selbelor.meet.captions

import com.selbelor.meet.core.MeetModel
import java.time.Instant
import kotlinx.coroutines.flow.StateFlow

/**
 * The call engine as seen by the caption pipeline.
 */
interface CallEngine {
    fun noteCaption(from: String)
    fun peer(id: String): CallPeer?

    fun nextCaptionSeq(): Int
    val level: String
    val peers: StateFlow<List<CallPeer>>
    val muted: Boolean

    sealed class CaptionAnswer { data class Stored(val line: Map<String, Any?>) : CaptionAnswer(); data class Refused(val why: String) : CaptionAnswer() }
    /**
     * The answers are matched to the batch by position. If fewer answers come back than captions
     * were sent, CaptionService keeps the unanswered captions for its next round.
     */
    suspend fun sendCaptions(batch: List<CaptionOut>): List<CaptionAnswer>

    interface CallPeer {
        val id: String
        val principal: String
        val name: String
        val connection: String
        val rawLoss: List<Double>
        // CaptionService passes the engine's own level here. A caption is read aloud only when
        // this returns false, unless a route callback chooses otherwise.
        fun hearing(myLevel: String): Boolean
    }

    data class CaptionOut(
        val text: String,
        val cseq: Int,
        val ageMs: Int,
        val durMs: Int,
    ) {
        /** Request body for this caption; negative ages and durations are sent as 0. */
        val body: Map<String, Any>
            get() = mapOf(
                "text" to text,
                "cseq" to cseq,
                "age_ms" to maxOf(0, ageMs),
                "dur_ms" to maxOf(0, durMs),
            )
    }

    companion object {
        /** Maximum captions per batch. */
        const val captionBatch = 20
        /** Maximum body size of one batch, in bytes. */
        const val captionBatchBytes: Int = 32 * 1024
    }

    val room: String
    /**
     * The returned local id is later passed to confirmMyCaption once the relay stores the caption.
     */
    fun addMyCaption(text: String, durMs: Int): String
    fun confirmMyCaption(localID: String, stored: Map<String, Any?>)

    val model: MeetModel?
    val lines: StateFlow<List<ChatLine>>
    var onCaption: ((ChatLine) -> Unit)?
    var onWillJoin: (() -> Unit)?
    var onJoined: (() -> Unit)?
    var onLeft: (() -> Unit)?

    val link: StateFlow<String?>
    val joined: Boolean
    val joinedAt: Instant?
    val externalRoute: Boolean
    val myPeer: String
    val recordingAdmissionPending: Boolean
    val joinedLate: Boolean

    interface ChatLine {
        val id: String
        val from: String
        val name: String
        val text: String
        val ts: Double
        val durMs: Int?
        val late: Boolean
        val kind: String
        val sourceRaw: String?
        val principal: String
    }
}
