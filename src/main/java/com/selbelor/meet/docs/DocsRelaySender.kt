package com.selbelor.meet.docs

import com.selbelor.meet.chat.ChatDocRowKey
import com.selbelor.meet.chate2ee.CJSON
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.ChatEnvelope
import com.selbelor.meet.chate2ee.ChatKind
import com.selbelor.meet.chate2ee.ChatWire
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.JSONSerialization
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.localizedDescription
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

/** Sends a document's records over the relay. Prepare builds the body,
 *  sealing it for encrypted conversations; send posts the prepared
 *  bytes. When no chat is loaded (`DocsChat.current` is null) the post
 *  is answered as a temporary failure that never sends anything.
 */
class DocsRelaySender(
    val key: ChatConvKey,
    val doc: String,
) : DocsPosting {

    private val chat: DocsChat? get() = DocsChat.current

    private val ref get() = "doc:$doc"

    /** The relay addressing fields every keyed record carries. */
    private val whereFields: MutableMap<String, Any>
        get() {
            // A fresh map is built on every read, so the id, session and body one call writes
            // never carry into another.
            val m = linkedMapOf<String, Any>()
            if (key.scope == ChatConvKey.Scope.dm) {
                m["scope"] = "dm"; m["with"] = key.target
            } else {
                m["scope"] = "channel"; m["channel"] = key.target
            }
            m["doc"] = doc
            return m
        }

    /** Builds the body that [send] posts; an encrypted body is sealed
     *  here, so every retry of the same bytes carries the same mid. */
    override suspend fun prepare(merged: ByteArray, g: Long, newType: String?): ByteArray {
        val c = chat ?: throw MeetError.Message("Not connected right now. Try again when you are back online.")
        val f = whereFields
        if (!c.mustEncrypt(key)) {
            val body = linkedMapOf<String, Any?>(
                "u" to ChatE2EE.b64(merged), "g" to g, "d" to c.myDevice)
            if (newType != null) body["new"] = mapOf("type" to newType)
            f["id"] = ChatE2EE.newMid(); f["kind"] = "doc"; f["body"] = body
        } else {
            val content = linkedMapOf<String, CJSON>(
                "u" to CJSON.str(ChatE2EE.b64(merged)), "g" to CJSON.int(g))
            if (newType != null) content["new"] = CJSON.obj(mapOf("type" to CJSON.str(newType)))
            // Sealing here rather than in send fixes the mid and envelope, so the relay can
            // recognise a resent body as the same message.
            val s = c.seal(ChatKind.doc, CJSON.obj(content), key, ref)
            f["id"] = s.mid; f["enc"] = s.enc
        }
        return JSONSerialization.data(f)
    }

    override suspend fun send(body: ByteArray): DocsPostOutcome {
        val c = chat
        // The session is added only at send time, so the prepared bytes hold no session, and each
        // retry of the same body gets the current one.
        val m = JSONSerialization.dictionary(body)?.toMutableMap()
        if (c == null || m == null) {
            return DocsPostOutcome.Temporary("Not connected right now. Try again when you are back online.")
        }
        return try {
            val (client, session) = c.relay()
            m["session"] = session
            val path = "/v1/docs/post"
            val row = client.post(path, m)
            accepted(row, m)
        } catch (he: MeetError.Http) {
            // A 409 carrying exactly this text means a row with this id is already stored, so it
            // counts as accepted. With an empty row the mid comes from the prepared body, and a
            // plain body's seq falls back to 0.
            if (he.code == 409 && he.message == alreadyKept) accepted(emptyMap(), m)
            else classify(he)
        } catch (e: Exception) {
            classify(e)
        }
    }

    override fun classify(error: Throwable): DocsPostOutcome {
        val c = chat
        val member = if (c != null && key.scope == ChatConvKey.Scope.channel)
            // Only channels are checked. Any other scope counts as a member, so a failure there is
            // never reported as a membership loss.
            c.members(key).contains(c.me) else true   // DM parties are fixed
        return classify(error, member)
    }

    /** Posts the snapshot a joiner warms from: the raw update bytes plus
     *  its state vector and exact row map. Refuses to post (returning
     *  normally) above 60000 bytes in inline form for plain
     *  conversations; encrypted conversations fall back to an uploaded
     *  attachment.
     */
    override suspend fun postSnapshot(
        u: ByteArray,
        sv: ByteArray,
        upto: List<ChatDocRowKey>,
    ) {
        val c = chat ?: return
        try {
            val ench = c.mustEncrypt(key)
            val fields = linkedMapOf<String, CJSON>(
                "sv" to CJSON.str(ChatE2EE.b64(sv)),
                "upto" to CJSON.array(upto.map { row ->
                    CJSON.array(listOf(CJSON.str(row.device), CJSON.int(row.e), CJSON.int(row.c)))
                }),
                "u" to CJSON.str(ChatE2EE.b64(u)),
            )
            // The limit is measured on the encoded record with u already in base64. Base64 grows 3
            // bytes to 4, so about 45000 raw update bytes fill it on their own.
            val size = CJSON.obj(fields).encoded().size
            if (size > 60000) {
                // A plain conversation has no attachment path, so an oversized snapshot is skipped
                // without posting or logging.
                if (!ench) return
                // The inline update is replaced by the uploaded file's reference under "f". The
                // plain branch below builds its own body from u and never reads these fields.
                fields.remove("u")
                val tmp = File(
                    System.getProperty("java.io.tmpdir") ?: ".",
                    ChatE2EE.newMid() + ".bin",
                )
                try {
                    tmp.writeBytes(u)
                    val f = c.uploadFile(
                        tmp, "canvas-snapshot.bin", u.size,
                        "application/octet-stream", key,
                    ) ?: return
                    fields["f"] = f
                } finally {
                    // This runs whether the upload succeeds, yields null or throws.
                    tmp.delete()
                }
            }
            val (client, session) = c.relay()
            val whereF = whereFields
            whereF["session"] = session
            if (!ench) {
                whereF["id"] = ChatE2EE.newMid(); whereF["kind"] = "docsnap"
                whereF["body"] = linkedMapOf<String, Any?>(
                    "sv" to ChatE2EE.b64(sv), "u" to ChatE2EE.b64(u),
                    "d" to c.myDevice,
                    "upto" to upto.map { listOf(it.device, it.e, it.c) },
                )
            } else {
                val s = c.seal(ChatKind.docsnap, CJSON.obj(fields), key, ref)
                whereF["id"] = s.mid; whereF["enc"] = s.enc
            }
            client.post("/v1/docs/post", whereF)
        } catch (e: Exception) {
            // Any failure, including a failed upload, only logs this code. The caller sees a
            // normal return.
            DocsLog.code("snapshot_not_sent")
        }
    }

    /** Broadcasts this device's presence. Best-effort: failures are
     *  dropped.
     */
    override suspend fun postAware(a: ByteArray, h: ByteArray, n: Long) {
        val c = chat ?: return
        try {
            val (client, session) = c.relay()
            val f = whereFields
            f["session"] = session
            if (!c.mustEncrypt(key)) {
                f["id"] = ChatE2EE.newMid()
                f["body"] = linkedMapOf<String, Any?>(
                    "a" to ChatE2EE.b64(a), "h" to ChatE2EE.b64(h),
                    "n" to n, "d" to c.myDevice,
                )
            } else {
                val s = c.seal(
                    ChatKind.docaware,
                    CJSON.obj(
                        mapOf(
                            "a" to CJSON.str(ChatE2EE.b64(a)),
                            "h" to CJSON.str(ChatE2EE.b64(h)),
                            "n" to CJSON.int(n),
                        ),
                    ),
                    key, ref,
                )
                f["id"] = s.mid; f["enc"] = s.enc
            }
            client.post("/v1/docs/aware", f)
        } catch (e: Exception) {
            // Best-effort: a failed presence post is dropped.
        }
    }

    suspend fun delete() {
        val c = chat ?: throw MeetError.Message("Not connected right now. Try again when you are back online.")
        val (client, session) = c.relay()
        val f = whereFields
        f["session"] = session
        if (!c.mustEncrypt(key)) {
            // A plain delete carries only the addressing fields, the session and a new id.
            f["id"] = ChatE2EE.newMid()
        } else {
            val s = c.seal(ChatKind.delete, CJSON.obj(mapOf("n" to CJSON.int(1))), key, ref)
            f["id"] = s.mid; f["enc"] = s.enc
        }
        client.post("/v1/docs/delete", f)
    }

    companion object {
        const val alreadyKept = "a message with that id is already kept"

        /** The outcome of a kept post: the row's id (else the body's),
         *  and the sealed envelope's coordinates, or the row's `seq`
         *  when the body is not sealed. An `already kept` refusal is
         *  answered through here too, as that row is already published.
         */
        fun accepted(row: Map<String, Any?>, body: Map<String, Any?>): DocsPostOutcome {
            // When neither the row nor the body holds a string id, the mid is an empty string.
            val mid = (row["id"] as? String) ?: (body["id"] as? String) ?: ""
            val enc = ChatEnvelope.from(body["enc"])
            return if (enc != null) {
                DocsPostOutcome.Accepted(mid, enc.e, enc.c)
            } else {
                // Plain posts have no envelope coordinates, so e is 0 and c takes the relay's seq.
                DocsPostOutcome.Accepted(mid, 0, ChatWire.uint(row["seq"]) ?: 0)
            }
        }

        /** Message prefixes of network failures: a plain message that
         *  starts with one is always temporary. Any other plain message
         *  is temporary for a member and a membership failure otherwise.
         */
        val networkWords = listOf(
            "Not connected right now. Try again when you are back online.",
            "Cannot connect right now",
            "The connection timed out.",
            "The secure connection failed",
            "The server sent no answer.",
        )

        fun classify(error: Throwable, isMember: Boolean): DocsPostOutcome {
            if (error is MeetError.Http) {
                // These relay answers are final for this id; other codes
                // may clear on a retry.
                return if (error.code in listOf(400, 403, 404, 409)) {
                    DocsPostOutcome.Refused(error.message)
                } else {
                    DocsPostOutcome.Temporary(error.message)
                }
            }
            if (error is MeetError.Message) {
                val message = error.message
                // A network prefix wins over membership, so a non-member offline is still told to
                // retry.
                if (networkWords.any { message.startsWith(it) }) {
                    return DocsPostOutcome.Temporary(message)
                }
                return if (isMember) DocsPostOutcome.Temporary(message)
                else DocsPostOutcome.Membership(message)
            }
            // Cancellation is answered as a temporary outcome like an I/O failure.
            if (error is IOException || error is CancellationException) {
                return DocsPostOutcome.Temporary(error.localizedDescription)
            }
            // An update-required error is held as temporary; any other
            // error is refused.
            return if (error is MeetError.UpdateRequiredError) {
                DocsPostOutcome.Temporary(error.localizedDescription)
            } else {
                DocsPostOutcome.Refused(error.localizedDescription)
            }
        }
    }
}
