package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.chatNumber
import java.security.cert.X509Certificate
import java.time.Instant

class ChatE2EEService {

    private var ca: X509Certificate? = null
    private var st = ChatE2EEState()
    private var intermediates: List<X509Certificate> = emptyList()
    private var me: String? = null
    private var myDevice: String? = null
    private var waiting: Map<String, Pair<ChatConvKey, Map<String, Any?>>> = emptyMap()
    private val descriptors = HashMap<String, ChatFileDescriptor>()
    private var roomWaiting: Map<String, Map<String, Any?>> = emptyMap()
    private var aiWaiting: Map<String, Map<String, Any?>> = emptyMap()

    /**
     * Result of opening a row: its verdict, the decoded envelope (if any),
     * the decrypted payload (verified rows only) and the number of counters
     * proven missing before it.
     */
    class Opened(
        val mark: ChatE2EEMark,
        val env: ChatEnvelope?,
        val payload: CJSON?,
        val missingBefore: Int,
    )

    /**
     * Opens a row of conversation [cid]: verifies the sender, the member-list
     * head and the signature, decrypts the payload and records the verdict.
     * Rows that cannot be judged yet are held under [waitKey].
     */
    private fun openCid(
        row: Map<String, Any?>, cid: String, channelKey: ChatConvKey?, isDM: Boolean, waitKey: ChatConvKey,
        from: String, mid: String, live: Boolean, rowThread: String?, rowReply: String?, rowAlso: Boolean,
    ): Opened {
        if (!loadStore()) {
            hold(mid, row, waitKey, cid)
            return Opened(ChatE2EEMark.waiting, ChatEnvelope.from(row["enc"]), null, 0)
        }
        // A row already stored for this conversation is rebuilt from its record
        // without touching keys or counters.
        val kept = st.items[mid]
        // A record for the same row id in a different conversation is not reused; the row is
        // opened from scratch.
        if (kept != null && kept.cid == cid) {
            val kept2 = kept.verdict
            val payload = if (kept2 == ChatE2EEMark.verified) {
                runCatching { CJSON.decodeCanonical(kept.payload) }.getOrNull()
            } else null
            val env = ChatEnvelope.from(row["enc"])
            if (payload != null && kept.kind == ChatKind.post) {
                collectFiles(payload)
            }
            return Opened(kept2, env, payload, if (env != null) missing(cid, from, env, kept.series) else 0)
        }
        val env = ChatEnvelope.from(row["enc"])
            ?: return verdict(cid, mid, from, null, ChatE2EEMark.unverified)
        // Archive principals are never verified.
        if (ChatMemberKind.of(from) == ChatMemberKind.archive) {
            return verdict(cid, mid, from, env, ChatE2EEMark.unverified)
        }
        // The row's thread/reply/also fields must match the signed envelope.
        if (env.t != rowThread || env.q != rowReply || env.a != rowAlso) {
            return verdict(cid, mid, from, env, ChatE2EEMark.unverified)
        }
        // A guest row is only accepted in the room conversation; a member row
        // must not carry a guest serial.
        val guestRow = ChatE2EE.isGuestPrincipal(from)
        val allowed = if (guestRow) {
            // Guests are synced first so the room conversation id is current when compared.
            syncGuests()
            cid == roomCid
        } else {
            !ChatE2EE.isGuestSerial(env.sr)
        }
        if (!allowed) {
            return verdict(cid, mid, from, env, ChatE2EEMark.unverified)
        }
        val ca = this.ca
        val bundle = bundle(from, env.d, env.sr)
        if (ca == null || bundle == null) {
            hold(mid, row, waitKey, cid)
            return Opened(ChatE2EEMark.waiting, env, null, 0)
        }
        // Live rows are observed now; replayed rows at their relay timestamp.
        val observed: Instant = if (live) Instant.now() else {
            // A replayed row without a relay timestamp is judged at the current time.
            chatNumber(row["rts"])?.let { Instant.ofEpochMilli(it.toLong()) } ?: Instant.now()
        }
        val stamped = ms(env.s)
        // Guest rows have no certificate chain to check.
        if (!guestRow) {
            ChatCertCheck.check(
                bundle.cert, bundle.chain, from, stamped, observed, ca, intermediates,
            ) ?: return verdict(cid, mid, from, env, ChatE2EEMark.unverified)
        }
        // A keyed channel must agree with the stored member-list head; an
        // unkeyed conversation must carry no head at all.
        if (channelKey != null) {
            val head = st.heads[cid]
            if (head == null) { hold(mid, row, waitKey, cid); return Opened(ChatE2EEMark.waiting, env, null, 0) }
            // A list sequence beyond the stored head may belong to a member-list update not yet
            // received, so the row waits rather than failing.
            if (env.ls > head.seq) {
                hold(mid, row, waitKey, cid); return Opened(ChatE2EEMark.waiting, env, null, 0)
            }
            // The list sequence is 1-based: ls = 3 is checked against hashes[2]. Zero or negative
            // never matches a head and marks the row unverified.
            if (env.ls < 1L || head.hashes[(env.ls - 1L).toInt()] != ChatE2EE.hex(env.lh)) {
                raise(
                    channelKey.id,
                    "This conversation's member list was changed in a way that could not be verified",
                )
                return verdict(cid, mid, from, env, ChatE2EEMark.unverified)
            }
        } else if (env.head != ChatE2EE.Head.None) {
            return verdict(cid, mid, from, env, ChatE2EEMark.unverified)
        }
        val verify: (String, ByteArray) -> Boolean = { sig, data ->
            signedBy(bundle, from, env.sr, stamped, observed, sig, data)
        }
        val kid = keyID(cid, from, env.d, env.e)
        val key = st.keys[kid]?.key
        val list = st.recoveryKeys?.get(kid).orEmpty()
        val decrypt: (ByteArray) -> CJSON? = {
            runCatching { env.open(it, cid, from, mid, verify) }.getOrNull()
        }
        val opened: ChatRecovery.Opened
        // Own rows from an epoch this device does not hold go through the restore path.
        if (from == me && env.d == myDevice && ChatEpochRule.foreign(env.e, env.s, st.mine[cid], key != null)) {
            // The signature is checked before the own epoch is noted, so an unsigned row cannot
            // record an epoch for this device.
            if (!env.signatureOK(cid, from, mid, verify)) {
                return verdict(cid, mid, from, env, ChatE2EEMark.unverified)
            }
            noteOwnEpoch(cid, env.e)
            opened = ChatRestore.openOwn(env.d, key, list, decrypt) ?: run {
                hold(mid, row, waitKey, cid)
                return Opened(ChatE2EEMark.waiting, env, null, 0)
            }
        } else {
            if (key == null) {
                hold(mid, row, waitKey, cid)
                return Opened(ChatE2EEMark.waiting, env, null, 0)
            }
            opened = ChatRecovery.open(env.d, key, list, decrypt)
                ?: return verdict(cid, mid, from, env, ChatE2EEMark.unverified)
        }
        val payload = opened.payload
        val series = opened.series
        // A live row older than the last sequence seen for its series is refused.
        val chainKey = "$cid|$series"
        st.lastS[chainKey]?.let { last ->
            if (env.s < last && live) {
                return verdict(cid, mid, from, env, ChatE2EEMark.unverified)
            }
        }
        if (!ChatRev6Rules.allowed(cid, from, env.k, payload)) {
            return verdict(cid, mid, from, env, ChatE2EEMark.unverified)
        }
        // The highest sequence per series is kept only after every check passes, so an older
        // replayed row never lowers it and a rejected row never raises it.
        st.lastS = st.lastS + (chainKey to maxOf(st.lastS[chainKey] ?: 0L, env.s))
        // Counters are kept per series, with documents in their own space.
        val sk = keyID(cid, from, series + (if (env.k.isDocument()) ":doc" else ""), env.e)
        val history = st.counters[sk].orEmpty()
        // The history stays sorted and free of duplicates; missing() relies on this order when it
        // picks the highest lower counter.
        st.counters = st.counters + (sk to if (env.c !in history) {
            (history + env.c).sorted()
        } else history)
        waiting = waiting - mid
        roomWaiting = roomWaiting - mid
        aiWaiting = aiWaiting - mid
        if (isDM && env.s > 0L) pin(cid, env.s.toDouble())
        st.items = st.items + (mid to ChatPlainRecord(
            cid, mid, from, env.d,
            env.k, env.r, env.s, env.e,
            env.c, payload.encoded(),
            ChatE2EEMark.verified, nowS(),
            if (series == env.d) null else series,
        ))
        if (env.k == ChatKind.post) collectFiles(payload)
        save()
        return Opened(ChatE2EEMark.verified, env, payload, missing(cid, from, env, series))
    }

    /** Stores [mark] as the final verdict of row [mid] and drops it from the waiting lists. */
    private fun verdict(cid: String, mid: String, from: String, env: ChatEnvelope?, mark: ChatE2EEMark): Opened {
        waiting = waiting - mid
        roomWaiting = roomWaiting - mid
        aiWaiting = aiWaiting - mid
        // Non-verified verdicts store an empty payload, so a later reopen of this row returns no
        // payload.
        st.items = st.items + (mid to ChatPlainRecord(
            cid, mid, from, env?.d ?: "", env?.k ?: ChatKind.post,
            env?.r ?: "", env?.s ?: 0L, env?.e ?: 0L, env?.c ?: 0L,
            ByteArray(0), mark, nowS(),
        ))
        save()
        return Opened(mark, env, null, 0)
    }

    /**
     * Number of counters proven missing before this row: for an epoch opener
     * the gap to the previous epoch's announced last counter, otherwise the
     * gap to the highest lower counter seen in the same epoch.
     */
    private fun missing(cid: String, from: String, env: ChatEnvelope, series: String? = null): Int {
        val s = series ?: env.d
        if (env.c == 1L) {
            if (env.pe <= 0L) return 0
            val pre = st.counters[keyID(cid, from, s, env.pe)] ?: return 0
            val floor = pre.lastOrNull() ?: return 0
            // Epoch opener example: previous epoch counters [1..8] with announced last counter pc
            // = 10 gives 2 missing; a smaller or equal pc gives 0.
            return if (env.pc > floor) (env.pc - floor).toInt() else 0
        }
        val rows = st.counters[keyID(cid, from, s, env.e)].orEmpty()
        // Example: counters [1, 2, 5] and c = 7 give floor 5, so 1 is missing. With no lower
        // counter seen, nothing is proven missing.
        val floor = rows.lastOrNull { it < env.c } ?: return 0
        return (env.c - floor - 1L).toInt()
    }

    /**
     * Mark for a plaintext row: `before` if it predates the pinned
     * encryption start (in milliseconds), `unverified` after it, `none` for
     * conversations not pinned as encrypted.
     */
    fun plaintextMark(key: ChatConvKey, tsSeconds: Double): ChatE2EEMark {
        val cid = cid(key) ?: return ChatE2EEMark.none
        val conv = st.pins[cid] ?: return ChatE2EEMark.none
        if (!conv.encrypted) return ChatE2EEMark.none
        // The pinned start is in milliseconds and the row time in seconds: 1.5 s compares as 1500
        // ms. A start of 0 counts every plaintext row as unverified.
        if (conv.since > 0.0 && tsSeconds * 1000.0 < conv.since) return ChatE2EEMark.before
        return ChatE2EEMark.unverified
    }

    private fun collectFiles(payload: CJSON) {
        val seen = payload.get("f")?.list.orEmpty()
        for (f in seen) {
            // Malformed descriptors are skipped; a later descriptor with the same id replaces the
            // earlier one.
            runCatching { ChatFileDescriptor.from(f) }.getOrNull()?.let { descriptors[it.id] = it }
        }
    }

    /** The descriptor collected from a verified post for a relay file id, if any. */
    fun descriptor(relayFileID: String): ChatFileDescriptor? = descriptors[relayFileID]

    /**
     * Opens [events] aimed at [target], keeps the verified ones their senders
     * may send, and folds them; a folded delete erases the target.
     */
    fun fold(
        events: List<Map<String, Any?>>, key: ChatConvKey, target: String, targetAuthor: String,
        members: Set<String>, admins: Set<String>,
    ): List<ChatFoldEvent> {
        val list = ArrayList<ChatFoldEvent>()
        for (map in events) {
            val id = map["id"] as? String ?: continue
            val from = map["from"] as? String ?: continue
            // Events are opened as replayed rows with no thread, reply or also flag, so an event
            // envelope carrying any of these fails the field match and is skipped.
            val opened = open(map, key, from, id, false, "", "", false)
            val env = opened.env ?: continue
            val payload = opened.payload ?: continue
            if (opened.mark == ChatE2EEMark.verified && env.r == target &&
                ChatRules.maySend(env.k, from, members.contains(from), admins.contains(from), targetAuthor)
            ) {
                // A delete always folds with counter 1; other kinds need an "n" counter in the
                // payload or are skipped.
                val n = if (env.k == ChatKind.delete) 1L else payload.get("n")?.counter
                if (n == null) continue
                list.add(ChatFoldEvent(from, target, env.k, n, env.s, env.d, id, payload))
            }
        }
        val folded = ChatFoldEvent.fold(list).values.toList()
        // One folded delete from a permitted sender is enough to erase the target's record.
        if (folded.any { it.kind == ChatKind.delete }) {
            erase(target)
        }
        return folded
    }

    /** Removes the stored record of row [mid]. */
    fun erase(mid: String) {
        st.items = st.items - mid
        save()
    }

}
