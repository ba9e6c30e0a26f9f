package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.ChatChannel
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.MeetError

class ChatE2EEService {
    private var st = ChatE2EEState()
    private var me: String = ""
    private var myDevice: String = ""
    private var mySerial: String = ""
    private var waiting: Map<String, Pair<ChatConvKey, Map<String, Any?>>> = emptyMap()
    private var roomWaiting: Map<String, Map<String, Any?>> = emptyMap()
    private var aiWaiting: Map<String, Map<String, Any?>> = emptyMap()

    // ===== Sealing and opening =====

    /// What opening one message yields: its mark, and the envelope and payload when it opened.
    class Opened internal constructor(
        val mark: ChatE2EEMark,
        val env: ChatEnvelope?,
        val payload: CJSON?,
        /// Messages missing before this one, older than it — 0 for an ordinary arrival.
        val missingBefore: Int,
    )

    /// The message id of a sealed message and its encrypted form.
    class Sealed(val mid: String, val enc: Map<String, Any?>)

    /// Seals an outgoing message: checks the conversation's members, loads their key bundles,
    /// finds the current send epoch and seals the payload under it.
    @Throws(MeetError.Message::class)
    suspend fun seal(
        kind: ChatKind,
        payload: CJSON,
        key: ChatConvKey,
        channel: ChatChannel?,
        ref: String?,
        mid: String?,
        thread: String?,
        replyTo: String?,
        also: Boolean,
    ): Sealed {
        // An unready service is refused with the same message as a conversation that has no cid.
        val cid = (if (ready) cid(key) else null)
            ?: throw MeetError.Message("This message could not be verified")
        // The refusal is checked before any bundles are loaded, so a paused conversation does no
        // network work.
        if (baselineRefused(key)) {
            throw MeetError.Message("You said this member list is wrong, so sending is paused here. Start a new conversation with the right people.")
        }
        var head = ChatE2EE.Head.none
        var roleOrRemovalAt = 0L
        val relayMembers: List<String>
        // Any scope other than channel is sealed as a two-party conversation between me and
        // key.target.
        if (key.scope != ChatConvKey.Scope.channel) {
            relayMembers = listOf(me, key.target)
            // Archive principals of the DM's org policies receive the message too.
            val principals = OrgPolicyBook.shared.dmPolicies(me, key.target).mapNotNull { it.archive?.principal }
            loadBundles(relayMembers + principals)
        } else {
            if (channel == null) {
                throw MeetError.Message("The member list of this conversation could not be verified")
            }
            val state = prepare(channel)
                ?: throw MeetError.Message("The member list of this conversation could not be verified")
            head = state.head
            roleOrRemovalAt = state.roleOrRemovalAt
            relayMembers = channel.members
            // Bundles come from the prepared state's members, while relay devices come from
            // channel.members.
            loadBundles(state.members.toList())
        }
        // The verdict is asked only after the bundles are loaded, and any sentence it returns
        // blocks the send.
        sendVerdict(key).sentence?.let { throw MeetError.Message(it) }
        val devices = devices(key, relayMembers)
        // A null channel counts as not public.
        val publicCid = channel?.kind == "public"
        val pols = if (key.scope == ChatConvKey.Scope.dm) {
            ChatDMSet.pols(OrgPolicyBook.shared.dmPolicies(me, key.target))
        } else {
            null
        }
        // Own epochs are probed first, so that epoch() sees them when it picks or creates the send
        // epoch.
        probeOwnEpochs(key, cid)
        val current = epoch(cid, devices, head, roleOrRemovalAt, publicCid, pols)
        return finishSeal(cid, current, kind, payload, ref, mid, thread, replyTo, also, head)
    }

    /// Advances the epoch's counters for this kind, seals the envelope and records it locally.
    @Throws(MeetError.Message::class)
    private fun finishSeal(
        cid: String,
        current: ChatMyEpoch,
        kind: ChatKind,
        payload: CJSON,
        ref: String?,
        mid: String?,
        thread: String?,
        replyTo: String?,
        also: Boolean,
        head: ChatE2EE.Head,
    ): Sealed {
        val next = current.copy()
        var prevEpoch = 0L
        var prevCounter = 0L
        val counter: Long
        when (kind) {
            // The docaware kind reuses the current doc counter without advancing it, and takes 1
            // when no doc message has been sent yet.
            ChatKind.docaware -> counter = maxOf(next.docCounter ?: 0L, 1L)
            ChatKind.doc, ChatKind.docsnap -> {
                // The check runs before the increment, so the highest counter ever sealed is
                // 50000.
                if ((next.docCounter ?: 0L) >= 50000L) {
                    throw MeetError.Message("This conversation used up its keys.")
                }
                next.docCounter = (next.docCounter ?: 0L) + 1L
                counter = next.docCounter ?: 1L
            }
            else -> {
                // Doc kinds never touch this counter, so each epoch keeps one sequence for
                // ordinary messages and another for doc messages.
                next.counter = next.counter + 1L
                counter = next.counter
                // The first message of an epoch points back to where the previous one ended.
                if (next.counter == 1L) {
                    prevEpoch = next.prevEpoch
                    prevCounter = next.prevCounter
                }
            }
        }
        val messageId = mid ?: ChatE2EE.newMid()
        val envelope = ChatEnvelope.seal(
            payload, next.key, cid, me, myDevice, mySerial, messageId, next.epoch, counter, prevEpoch, prevCounter,
            kind, ref, nowMs, thread, replyTo, also, head,
        ) { sign(it) }
        // Epoch state is stored only after the envelope is sealed, so an error thrown above leaves
        // st.mine as it was.
        st.mine = st.mine + (cid to next)
        // Docaware envelopes get no plain record, but they still advance st.mine and st.lastS.
        if (kind != ChatKind.docaware) {
            val record = ChatPlainRecord(
                cid, messageId, me, myDevice, kind, ref, envelope.s, envelope.e, envelope.c, payload.encoded(),
                ChatE2EEMark.verified, nowS(),
            )
            st.items = st.items + (messageId to record)
        }
        // This is keyed by "cid|device", so each of my devices keeps its own last value per
        // conversation.
        st.lastS = st.lastS + ("$cid|$myDevice" to envelope.s)
        save()
        return Sealed(messageId, envelope.dict)
    }

    /// The entry every keyed open routes through: finds the cid for this key, pins it and hands the
    /// row to `openCid`. Without a cid the message is unverified.
    fun open(
        row: Map<String, Any?>,
        key: ChatConvKey,
        from: String,
        mid: String,
        live: Boolean,
        rowThread: String,
        rowReply: String,
        rowAlso: Boolean,
    ): Opened {
        val cid = cid(key) ?: return Opened(ChatE2EEMark.unverified, null, null, 0)
        // The cid is pinned before opening, even when the open later fails.
        pin(cid, 0.0)
        return openCid(
            row,
            cid,
            if (key.scope == ChatConvKey.Scope.channel) key else null,
            key.scope == ChatConvKey.Scope.dm,
            key,
            from,
            mid,
            live,
            rowThread,
            rowReply,
            rowAlso,
        )
    }

    /// The room's twin of `open`: without a room cid the message is unverified.
    fun openRoom(row: Map<String, Any?>, from: String, mid: String, live: Boolean, rowReply: String): Opened {
        val cid = roomCid ?: return Opened(ChatE2EEMark.unverified, null, null, 0)
        return openCid(row, cid, null, false, null, from, mid, live, "", rowReply, false)
    }

    /// Park the row for a retry: with its key when it has one, else in the AI or the room queue.
    private fun hold(mid: String, row: Map<String, Any?>, key: ChatConvKey?, conversationId: String) {
        // A row that has a key always goes to the keyed queue, even when its cid is an AI cid.
        when {
            key != null -> waiting = waiting + (mid to (key to row))
            ChatE2EE.isAiCid(conversationId) -> aiWaiting = aiWaiting + (mid to row)
            else -> roomWaiting = roomWaiting + (mid to row)
        }
    }
}
