package com.selbelor.meet.call

import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.dicts
import com.selbelor.meet.core.int_
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.core.str
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class CallEngine : CallEngineControl {

    private var client: RelayClient? = null
    private var model: MeetModel? = null
    private val _myPeer = MutableStateFlow("")
    private val _relayWeak = MutableStateFlow(false)

    /** Set when the relay has no batch endpoint (404); captions then go one
     *  line per request. */
    private var captionsOneByOne = false

    /** Only the rseq of a stored line is noted. */
    suspend fun sendCaptions(batch: List<CaptionOut>): List<CaptionAnswer> {
        val c = client; val first = batch.firstOrNull()
        if (c == null || _myPeer.value.isEmpty() || first == null) {
            throw MeetError.Message("Not in a call.")
        }
        // The call key has not arrived yet.
        if (CallE2EE.shared.active.value && !CallE2EE.shared.keyed.value) {
            throw MeetError.Message("Waiting for the call key.")
        }
        refreshRelayWeak()
        val started = now()
        captionSendingSince = started
        try {
            // In one-by-one mode only the first line is sent, so the caller gets a single answer
            // and must resend the rest.
            val out = if (captionsOneByOne) {
                listOf(sendOneCaption(c, first))
            } else {
                sendCaptionBatch(c, batch.take(20))
                // take(20): at most twenty lines go in one batch request.
            }
            // The elapsed now() difference is divided by 1000, so 2500 becomes 2.5, which
            // noteRelay compares with relaySlowAfter.
            noteRelay(false, (now() - started) / 1000.0)
            return out
        } catch (e: MeetError) {
            // Client errors (4xx) do not mark the relay weak.
            val s = e.status
            if (s != null && s in 400..499) throw e
            // If the client was replaced during the send, the failure is not counted against the
            // new relay.
            if (client === c) noteRelay(true, 0.0)
            throw e
        } catch (e: CancellationException) {
            // Cancellation passes straight through without marking the relay weak.
            throw e
        } catch (e: Exception) {
            if (client === c) noteRelay(true, 0.0)
            throw e
        } finally {
            // This runs on every exit, including rethrown errors and cancellation.
            if (captionSendingSince != null) captionSendingSince = null
        }
    }

    /**
     * One batch request; per-line refusals come back in the reply. On a 404
     * or a batch-level refusal only the first line is sent on its own.
     */
    private suspend fun sendCaptionBatch(c: RelayClient, batch: List<CaptionOut>): List<CaptionAnswer> {
        val body = linkedMapOf<String, Any?>(
            "peer" to _myPeer.value, "weak" to _relayWeak.value,
            "lines" to batch.map { sealed(it) },
            "sent_ms" to System.currentTimeMillis()
        )
        suspend fun oneByOne(): List<CaptionAnswer> {
            // Once set, every later sendCaptions call on this engine takes the single-line path.
            captionsOneByOne = true
            log("captions: the relay takes no caption batches, one request per line for this seat")
            return listOf(sendOneCaption(c, batch[0]))
        }
        val reply = try {
            c.post("/v1/captions", body, suppressAuthRecovery = true)
        } catch (e: MeetError) {
            // Only a 404 switches to one line per request.
            if (e.status == 404) return oneByOne()
            // For these refusals the remaining lines get no answer at all.
            if (e.status != null && e.status in listOf(400, 403, 409, 413)) {
                // Batch-level refusal: send the first line on its own.
                return listOf(sendOneCaption(c, batch[0]))
            }
            throw e
        }
        val rows = dicts(reply, "lines") ?: emptyList()
        // The rseq of each stored line comes back in these rows.
        if (rows.isEmpty()) {
            throw MeetError.Message("The relay answered no caption lines.")
        }
        // Extra rows beyond the batch are dropped, and fewer rows yield fewer answers than lines
        // sent.
        return rows.take(batch.size).map { row ->
            val reason = str(row, "refused")
            if (reason != null) CaptionAnswer.Refused(reason)
            else {
                noteRseq(int_(row, "rseq"))
                CaptionAnswer.Stored(row)
            }
        }
    }

    /** Refreshes the shared CRL store for the identity's CA and chain certificates. */
    suspend fun refreshCRL() {
        val c = client ?: return
        val id = model?.identity ?: return
        val rec = id.value ?: return
        val ca = rec.caCertificate ?: return
        E2EECRLStore.shared.refresh(crlSource(c), listOf(ca) + rec.chainCertificates)
    }

    private fun sealed(line: CaptionOut): Map<String, Any?> {
        // The map is copied so sealing never alters the caller's line.body.
        val body = LinkedHashMap(line.body)
        // When sealCaption returns null, whatever "text" line.body held is sent unchanged.
        CallE2EE.shared.sealCaption(line.text, line.cseq)?.let { body["text"] = it }
        return body
    }

    private suspend fun sendOneCaption(c: RelayClient, line: CaptionOut): CaptionAnswer {
        // A single-line request has no batch envelope, so the peer goes in each body.
        val body: Map<String, Any?> = LinkedHashMap(sealed(line)).apply { put("peer", _myPeer.value) }
        return try {
            val reply = c.post("/v1/caption", body, suppressAuthRecovery = true)
            noteRseq(int_(reply, "rseq"))
            CaptionAnswer.Stored(reply)
        } catch (e: MeetError) {
            if (e.status != null && e.status in listOf(400, 403, 409, 413)) {
                CaptionAnswer.Refused(e.localizedDescription)
            } else throw e
        }
    }

    private fun noteRelay(failed: Boolean, seconds: Double) {
        // A failure and a slow reply both stamp the strain time, and the weak flag is recomputed
        // either way.
        if (failed || seconds > relaySlowAfter) {
            relayStrainAt = now()
        }
        refreshRelayWeak()
    }

    private var captionSendingSince: Long? = null
    private var relayStrainAt: Long? = null
}
