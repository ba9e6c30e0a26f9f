package com.selbelor.meet.chate2ee

import com.selbelor.meet.chat.ChatHooks
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.chatNumber
import java.time.Instant
import java.util.concurrent.CancellationException

class ChatE2EEService {

    private var chatDefaults: ChatDefaults = ChatE2EEBackings.defaults
    private var st = ChatE2EEState()
    private var me: String = ""
    private var myDevice: String = ""
    private val bundles = HashMap<String, List<ChatBundle>>()
    private val refused = HashMap<String, List<String>>()
    private val guestGIK = HashMap<String, ByteArray>()

    /** The devices a conversation carries, to fan a message out to. A DM
     *  has exactly two principals (me, the partner); other conversations
     *  take the logged members that the relay also lists. */
    fun devices(key: ChatConvKey, relayMembers: List<String>): List<ChatE2EE.DeviceRef> {
        // Without log state, a non-DM conversation fans out to nobody.
        val principals = when (key.scope) {
            ChatConvKey.Scope.dm -> listOf(me, key.target)
            else ->
                logState(key)?.members?.intersect(relayMembers.toSet())?.toList() ?: emptyList()
        }
        val book = OrgPolicyBook.shared
        // a person fans out to every device; a service gets its service
        // device if that device has a bundle. An AI app never gets a copy.
        val refs = principals.flatMap { p ->
            val kind = ChatMemberKind.of(p)
            if (kind == ChatMemberKind.person) {
                bundles[p].orEmpty().map { it.ref }
            } else if (!book.isAIApp(p)) {
                // the service device follows the policy in force for the
                // service's org.
                val policy = book.inForce(book.orgOfService(p)).policy
                ChatServiceGate.serviceDevice(p, kind, policy)?.takeIf { bundle(p, it) != null }
                    ?.let { listOf(ChatE2EE.DeviceRef(p, it)) }.orEmpty()
            } else emptyList()
        }.toMutableList()
        // a DM also carries the archive devices its policies name, if they
        // have a bundle.
        if (key.scope == ChatConvKey.Scope.dm) {
            ChatDMSet.archiveDevices(book.dmPolicies(me, key.target)).forEach { ref ->
                if (bundle(ref.principal, ref.device) != null) refs.add(ref)
            }
        }
        // An archive device can also be a member's device, so duplicates are dropped.
        return refs.distinct()
    }

    /** The devices a room carries: my own device, plus the devices of every
     *  guest and every chat member of the live call whose serial was accepted. */
    fun roomDevices(): List<ChatE2EE.DeviceRef> {
        syncGuests()
        // accepted serials per principal: a guest counts with its first
        // bundle's serial, a call member with its certificate's serial.
        val acceptedBySubject: MutableMap<String, MutableSet<String>> = HashMap()
        for (guest in guestGIK.keys) {
            acceptedBySubject.getOrPut(guest) { LinkedHashSet() }
                .add(bundles[guest]?.firstOrNull()?.serial.orEmpty())
        }
        ChatHooks.callE2EE?.chatMembers().orEmpty().forEach { m ->
            acceptedBySubject.getOrPut(m.principal) { LinkedHashSet() }.add(m.serialHex)
        }
        // a principal present as guest and call member follows the union
        // of both serial sets.
        val refs = bundles[me].orEmpty()
            .filter { it.device == myDevice }.map { it.ref }.toMutableList()
        for ((subject, serials) in acceptedBySubject) {
            refs.addAll(bundles[subject].orEmpty()
                .filter { d -> d.serial in serials && d.device != myDevice }
                .map { it.ref })
        }
        return refs.distinct()
    }

    /** The standing "not sent" lines for the missing members: one line per
     *  refused device, or a single no-key line for another member with no
     *  known device. */
    fun notSentLines(people: List<String>, name: (String) -> String): List<String> {
        val lines = mutableListOf<String>()
        for (p in people) {
            for (device in refused[p].orEmpty()) {
                lines.add(ChatE2EEWords.notSent(deviceName(p, device, name(p)), false))
            }
            // The no-key line appears only when a member has neither a bundle nor a refused
            // device, and never for me.
            if (bundles[p].orEmpty().isEmpty() && refused[p].orEmpty().isEmpty() && p != me) {
                lines.add(ChatE2EEWords.notSent("${name(p)}'s devices", true))
            }
        }
        return lines
    }

    /**
     * For example, keyID("c", "p", "d", 4) gives "c|p|d|4".
     */
    private fun keyID(cid: String, p: String, d: String, e: Long) = "$cid|$p|$d|$e"

    /** Remember the highest epoch this device has used in a conversation. */
    private fun noteOwnEpoch(cid: String, e: Long) {
        val floors = st.ownEpochFloor ?: emptyMap()
        // The floor only rises. An equal or lower epoch returns without raising the shared high
        // mark or saving.
        if ((floors[cid] ?: 0L) >= e) return
        // For example, floors {c: 3} with e = 5 become {c: 5}; the map is replaced, not mutated.
        st.ownEpochFloor = floors + (cid to e)
        ChatEpochHigh.raise(cid, myDevice, e, chatDefaults)
        save()
    }

    /** Find the highest epoch this device signed in this conversation's
     *  relay history and raise the floor to it, so the next send starts
     *  above it. The signature check keeps a spoofed row from steering the
     *  floor. A failed history fetch is ignored; a finished probe is marked
     *  per conversation. */
    private suspend fun probeOwnEpochs(key: ChatConvKey, cid: String) {
        // The probe runs once per conversation and device; later calls return here without any
        // fetch.
        if (ChatEpochProbe.done(cid, myDevice, chatDefaults)) return
        val (client, session) = relayOrNull() ?: return
        // Bundles for me are loaded once. If my current device still has no bundle, the probe
        // returns without marking, so a later call tries again.
        if (bundle(me, myDevice) == null) loadBundles(listOf(me))
        if (bundle(me, myDevice) == null) return
        val rows = try {
            val h = if (key.scope == ChatConvKey.Scope.dm)
                client.get("/v1/dm/history", mapOf("session" to session, "with" to key.target, "limit" to "500"))
            else
                client.get("/v1/channels/history", mapOf("session" to session, "id" to key.target, "limit" to "500"))
            (h["messages"] as? List<*>)?.filterIsInstance<Map<String, Any?>>().orEmpty()
        } catch (e: Exception) { if (e is CancellationException) throw e; return }
        val floor = ChatEpochProbe.floor(
            rows, me, myDevice,
            { e ->
                ChatEpochRule.foreign(e.e, e.s, st.mine[cid],
                    st.keys[keyID(cid, me, myDevice, e.e)] != null)
            },
            { row, e ->
                // a row counts only if one of my own bundles signed it.
                val b = bundle(me, e.d, e.sr) ?: return@floor false
                // A row with no readable "rts" is checked against the current time.
                val rts = chatNumber(row["rts"])?.let { Instant.ofEpochMilli(it.toLong()) } ?: Instant.now()
                e.signatureOK(cid, me, (row["id"] as? String).orEmpty()) { sig, data ->
                    signedBy(b, me, e.sr, ms(e.s), rts, sig, data) }
            })
        // A floor of 0 means no signed row of mine was found, so nothing is written.
        if (floor > 0L) {
            log("chat-e2ee: an earlier store used epoch $floor here; the next send starts above it")
            noteOwnEpoch(cid, floor)
        }
        // Marking also happens when the floor was 0, so an empty history is not probed again.
        ChatEpochProbe.mark(cid, myDevice, chatDefaults)
    }

}
