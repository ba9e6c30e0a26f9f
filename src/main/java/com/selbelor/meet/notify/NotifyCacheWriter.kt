package com.selbelor.meet.notify

import com.selbelor.meet.call.E2EECRLStore
import com.selbelor.meet.chat.ChatDemo
import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.level
import com.selbelor.meet.chate2ee.ChatCertCheck
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.ChatE2EEService
import com.selbelor.meet.chate2ee.ChatRetention
import com.selbelor.meet.chate2ee.OrgPolicyBook
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatStatus
import com.selbelor.meet.core.Defaults
import com.selbelor.meet.core.IdentityRecord
import com.selbelor.meet.core.KeychainGroup
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.SecureStore
import com.selbelor.meet.core.str
import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.CertInfo
import java.io.File
import java.security.cert.X509Certificate
import java.time.Instant

/**
 * Assembles the [NotifyCacheInput] from the chat store, the E2EE state and
 * the identity record, bounds it in [make] and writes the encrypted
 * [NotifyCache] file. Any failure writes nothing.
 */
object NotifyCacheWriter {

    /** Refresh cadence cap: "at most hourly". */
    const val crlRefetchAfter = 3_600.0

    /** Open-ended dnd horizon. */
    const val dndForever = 4_102_444_800L // 2100-01-01
    /** Last hello's notify_previews=false, persisted for later reads. */
    const val relayPreviewsOffKey = "notify_relay_previews_off"

    fun make(input: NotifyCacheInput, now: Instant): NotifyCache {
        val seconds = now.seconds
        // 90 days is 7,776,000 s; `last` is compared in seconds.
        val floor = seconds - 90.0 * 86400.0

        // Conversations: recent, newest first, bounded.
        val convs = input.convs.filter { it.last >= floor }
            .sortedWith { a, b -> if (a.last == b.last) a.key.compareTo(b.key) else b.last.compareTo(a.last) }
            .take(1000)
        val meetings = input.meetings
            .filter { it.end >= seconds && it.meeting.start <= seconds + 2.0 * 86400.0 }
            .sortedBy { it.meeting.start }

        // Profiles: exactly the members of carried conversations + meeting
        // organizers, at most 2000 addresses. Entries without a name are
        // skipped.
        val wanted = ArrayList<String>()
        val wantedSet = HashSet<String>()
        fun addWanted(m: String) {
            if (m.isEmpty()) return
            if (m in wantedSet) return
            // Once 2000 addresses are accepted, later ones are dropped and never enter wantedSet,
            // so their senders are excluded too. Conversation members are added before organizers,
            // so organizers are the first to be cut.
            if (wanted.size < 2_000) { wantedSet.add(m); wanted.add(m) }
        }
        for (c in convs) for (m in c.members) addWanted(m)
        for (im in meetings) addWanted(im.meeting.organizer)
        val names = LinkedHashMap<String, String>()
        for (a in wanted) {
            val dn = input.names[a]
            if (!dn.isNullOrEmpty()) names[a] = dn
        }

        // Conv ids restricted to the bounded set feed every side map.
        val convMap = LinkedHashMap<String, NotifyCache.Conv>()
        for (c in convs) convMap[c.key] = c.conv
        // Empty cids are dropped so conversations without an E2EE cid never match side-map
        // entries.
        val cidSet = convs.map { it.conv.cid }.filter { it.isNotEmpty() }.toSet()
        val meetingMap = LinkedHashMap<String, NotifyCache.Meeting>()
        // The first meeting per id wins, i.e. the earliest start.
        for (im in meetings) if (!meetingMap.containsKey(im.id)) meetingMap[im.id] = im.meeting

        // Delete ledger: newest first, at most 5000 entries overall. Entries
        // only for retained conversations, last 30 days.
        val deletes = LinkedHashMap<String, MutableList<String>>()
        // Ledger stamps are in ms, hence the division before comparing with seconds; 30 days is
        // 2,592,000 s. The 5000 cap applies across all conversations before grouping by cid.
        val delWindow = input.export.deletes
            .filter { it.cid in cidSet && it.s / 1000.0 >= seconds - 30.0 * 86400.0 }
            .sortedByDescending { it.s }
            .take(5000)
        for (e in delWindow) {
            val list = deletes.getOrPut(e.cid) { ArrayList() }
            list.add(e.mid)
        }

        // Opening keys: most-recent first, used within 30 days, at most 5000.
        val keys = LinkedHashMap<String, ByteArray>()
        val window = input.export.keys
            .filter { it.cid in cidSet && it.used >= seconds - 30.0 * 86400.0 }
            .sortedWith { a, b -> if (a.used == b.used) a.id.compareTo(b.id) else b.used.compareTo(a.used) }
            .take(5000)
        for (k in window) keys[k.id] = k.key

        // Epochs: only carried conversations' member epochs.
        val epochs = LinkedHashMap<String, Long>()
        for ((did, e) in input.export.epochs) {
            // The conversation id may itself contain "|", so only the last two segments are
            // stripped, e.g. "a|b|dev|7" yields cid "a|b"; ids with fewer than three segments are
            // skipped.
            val p = did.split("|")
            if (p.size < 3) continue
            val cid = p.subList(0, p.size - 2).joinToString("|")
            if (cid in cidSet) epochs[did] = e
        }

        // Senders: member addresses only, ascending by sender id, at most
        // 5000 over the whole map.
        val senders = LinkedHashMap<String, NotifyCache.Sender>()
        // Sorting by sender id makes the 5000 cap keep the same entries for the same input.
        for ((did, s) in input.senders.entries.sortedBy { it.key }) {
            if (s.principal !in wantedSet) continue
            if (senders.size >= 5000) break
            senders[did] = s
        }
        // Heads: only "ch:" keys that belong to carried conversations.
        val heads = LinkedHashMap<String, NotifyCache.Head>()
        for ((key, head) in input.export.heads) {
            if (!key.startsWith("ch:")) continue
            // Head keys are matched against cids directly, so only heads keyed by a cid carrying
            // the "ch:" prefix survive.
            if (key in cidSet) heads[key] = head
        }

        return NotifyCache(
            me = input.me,
            device = input.device,
            people = names,
            convs = convMap,
            deleted = deletes,
            epochs = epochs,
            meetings = meetingMap,
            keys = keys,
            senders = senders,
            heads = heads,
            crl = input.crl,
            settled = input.settled,
            prefs = input.prefs,
        )
    }

    /** The existing 32-byte cache key, else a fresh one stored in the
     * keychain; null when it cannot be stored. */
    fun cacheKey(): ByteArray? {
        // A stored key of any other length is ignored and replaced by a fresh one.
        NotifyCache.key()?.let { if (it.size == 32) return it }
        val fresh = ChatE2EE.randomBytes(32)
        val stored = try {
            SecureStore.shared.setData(
                fresh, "com.selbelor.LucidMeet.chat-e2ee", KeychainGroup.SharedItem.notifyCacheKey.rawValue
            )
        } catch (e: IllegalStateException) { false }
        return if (stored) fresh else null
    }

    /** Write the cache file. Returns false when no key is available or the
     * write fails. */
    fun store(cache: NotifyCache, file: File? = null): Boolean {
        val key = cacheKey() ?: return false
        return try { cache.write(file = file, key = key); true } catch (e: Exception) { false }
    }

    /** Write just the CRL into the existing cache. No cache → nothing to
     * update. */
    fun writeCRL(crl: NotifyCache.CRL): Boolean {
        // Uses key() rather than cacheKey(), so no new key is created here: without a key there is
        // no cache to update.
        val key = NotifyCache.key() ?: return false
        val cache = NotifyCache.load(key = key) ?: return false
        cache.crl = crl
        return try { cache.write(key = key); true } catch (e: Exception) { false }
    }

    /** Own-device-revocation cleanup: wipes the cache and the shared keychain. */
    fun ownRevoked() {
        NotifyCache.wipe()
        KeychainGroup.wipeShared()
    }

    // ---- policy gate ----

    /** Hello-derived part of the preview floor: own relay `notify_previews`
     * persisted under [relayPreviewsOffKey]. A non-empty [lastHello] updates
     * the flag; an empty or missing one keeps the last persisted value. */
    fun relayForcesOff(model: MeetModel?): Boolean {
        val hello = model?.lastHello
        if (!hello.isNullOrEmpty()) {
            // Only an explicit false turns previews off; a missing key or any other value leaves
            // them on.
            val off = hello["notify_previews"] == false
            // Persisted so a later empty hello still reports the same floor.
            Defaults.standard.set(relayPreviewsOffKey, off)
            return off
        }
        return Defaults.standard.bool(relayPreviewsOffKey)
    }

    /** Own org policy turns previews off. */
    val policyForcesOff: Boolean
        get() = OrgPolicyBook.shared.own?.previewsOff == true

    /** Full floor = relay hello OR own org policy. */
    fun previewsForced(model: MeetModel?): Boolean = policyForcesOff || relayForcesOff(model)

    /** A conversation whose members ANY in-force org with previews off covers. */
    fun membersOff(members: List<String>): Boolean {
        // Without any in-force off policy the members are not inspected.
        val offPolicies = OrgPolicyBook.shared.inForceByOrg().values.filter { it.previewsOff }
        if (offPolicies.isEmpty()) return false
        return NotifyPreview.membersOff(members) { p -> offPolicies.any { it.covers(p) } }
    }

    // ---- DND horizon ----

    /** Own custom dnd as epoch-seconds (`status.until` is ms):
     *  null/expired/not dnd reports `0`, a set until is converted, and an
     *  open-ended dnd (until == null) is [dndForever]. */
    fun dndUntil(status: ChatStatus?, now: Instant): Long {
        if (status == null || status.state != "dnd" || status.expired(now.toEpochMilli())) return 0L
        val until = status.until // ms epoch
        // Truncating division, e.g. 1,700,000,000,999 ms becomes 1,700,000,000 s; a negative
        // result is clamped to 0.
        return if (until != null) maxOf(0L, (until / 1000.0).toLong()) else dndForever
    }

    // ---- prefs snapshot ----

    fun prefs(chat: ChatStore, model: MeetModel?, now: Instant): NotifyCache.Prefs = NotifyCache.Prefs(
        previews = NotifyPrefs.previews,
        previewsForced = previewsForced(model),
        ringtone = NotifyPrefs.ringtone.rawValue,
        messageSound = NotifyPrefs.messageSound.rawValue,
        dndUntil = dndUntil(chat.myStatus, now),
    )

    /** Cache retention floor for a conversation in epoch ms: now minus the
     * retention days for its kind under the own org policy (400 when
     * unset). */
    fun floor(isDM: Boolean, channelKind: String, now: Instant): Long {
        val log = ChatRetention.kind(isDM, channelKind)
        // 400 days applies both as the default and when no retention is resolved.
        val eff = ChatRetention.days(log, OrgPolicyBook.shared.own, 400.0) ?: 400.0
        // For example, with now at 1,000,000,000 s and 400 days (34,560,000 s), the floor is
        // 965,440,000,000 ms; it is clamped to 0 when the retention reaches before the epoch.
        return maxOf(0L, ((now.seconds - eff * 86400.0) * 1000.0).toLong())
    }

    /** Build the complete resolved-input snapshot. */
    fun input(
        chat: ChatStore, model: MeetModel, rec: IdentityRecord,
        crl: NotifyCache.CRL, now: Instant,
    ): NotifyCacheInput {
        val e2ee = chat.e2ee
        val input = NotifyCacheInput(
            me = rec.email,
            device = rec.deviceID.ifEmpty { e2ee.myDevice },
        )
        val nowSeconds = now.seconds

        val convKeys = ArrayList<Pair<ChatConvKey, Double>>()
        val convKeySet = HashSet<String>()
        for (peer in (chat.dmLast.keys + chat.dms.keys)) {
            val key = ChatConvKey.dm(peer)
            // Either source may be missing; 0 when neither has a timestamp.
            val last = maxOf(chat.dms[peer]?.lastOrNull()?.ts ?: 0.0, chat.dmLast[peer]?.ts ?: 0.0)
            // The first insertion per key id wins: DMs, then channels, then notify-pref entries.
            if (convKeySet.add(key.id)) convKeys.add(key to last)
        }
        for (ch in chat.channels.values) {
            if (ch.archived != null) continue
            val key = ChatConvKey.channel(ch.id)
            val last = maxOf(ch.last, chat.channelMsgs[ch.id]?.lastOrNull()?.ts ?: 0.0)
            if (convKeySet.add(key.id)) convKeys.add(key to last)
        }
        for (idStr in chat.prefs.notify.keys) {
            val key = ChatConvKey.of(idStr) ?: continue
            // Conversations known only from notify prefs are stamped now, so they pass the 90-day
            // floor in make and sort as newest.
            if (convKeySet.add(key.id)) convKeys.add(key to nowSeconds)
        }
        for ((key, last) in convKeys) {
            val channel = if (key.scope == ChatConvKey.Scope.channel) chat.channels[key.target] else null
            val isDM = key.scope == ChatConvKey.Scope.dm
            // "" stands for no E2EE cid; make excludes it from cidSet.
            val cid = e2ee.cid(key) ?: ""
            val members = chat.members(key)
            val title = chat.conversationTitle(key)
            val type = if (isDM) "dm"
            else if (channel != null && channel.isGroup) "group" else "channel"
            val conv = NotifyCache.Conv(
                title = title, kind = type, cid = cid,
                encrypted = e2ee.isEncrypted(key, channel),
                since = maxOf(0, (e2ee.st.pins[cid]?.since ?: 0.0).toLong()),
                level = chat.level(key).rawValue,
                floor = floor(isDM, channel?.kind ?: "", now),
                previewsOff = membersOff(members),
            )
            input.convs.add(NotifyCacheInput.Conv(key.id, conv, members, last))
        }
        // Upcoming meetings first, then pending room invites.
        val soonMeetings = chat.meetings.filter {
            // Same two-day window as in make, which filters again against its own now.
            it.end >= nowSeconds && it.start <= nowSeconds + 2.0 * 86400.0
        }
        for (m in soonMeetings) {
            val conv = NotifyCache.Conv(
                title = m.title, kind = "room", cid = "", encrypted = false,
                since = 0, level = "all", floor = 0, previewsOff = false,
            )
            // Meetings are added before invites, so a room with both keeps the meeting's title.
            if (convKeySet.add("room:" + m.room)) {
                input.convs.add(NotifyCacheInput.Conv("room:" + m.room, conv, emptyList(), nowSeconds))
            }
        }
        for (inv in model.invites.value) {
            val room = str(inv, "room") ?: continue
            if (room.isEmpty()) continue
            if (!convKeySet.add("room:$room")) continue
            val conv = NotifyCache.Conv(
                title = "", kind = "room", cid = "", encrypted = false,
                since = 0, level = "all", floor = 0, previewsOff = false,
            )
            val from = str(inv, "from") ?: ""
            // The inviter is the room's only member, so their display name gets collected.
            input.convs.add(NotifyCacheInput.Conv("room:$room", conv, if (from.isEmpty()) emptyList() else listOf(from), nowSeconds))
        }

        for (m in soonMeetings) {
            input.meetings.add(NotifyCacheInput.Meeting(
                m.meetingID,
                NotifyCache.Meeting(m.title, maxOf(0L, m.start.toLong()), m.organizer),
                m.end,
            ))
        }

        // Profiles exactly for conversation members + meeting organizers.
        val addresses = LinkedHashSet<String>()
        for (c in input.convs) addresses.addAll(c.members)
        for (m in input.meetings) addresses.add(m.meeting.organizer)
        for (addr in addresses) {
            if (addr.isEmpty()) continue
            input.names[addr] = chat.displayName(addr)
        }

        // Heads, delete ledger and opening keys from the E2EE state.
        input.export = e2ee.st.notifyExport(e2ee.myDevice)

        // Sender certs from the verified bundles of every address; issuers
        // on a validated path that are not in the own chain are collected
        // for CRL coverage.
        val trust = rec.caCertificate
        val roots = rec.chainCertificates
        val peerIssuers = ArrayList<X509Certificate>()
        for (addr in addresses) {
            for (b in e2ee.verifiedBundles(addr)) {
                val leaf = CertChain.certificate(b.cert) ?: continue
                // Without a CA certificate no issuers are collected, but senders are still
                // recorded.
                if (trust != null) {
                    // The path is validated as of the bundle's creation time, not now, so a bundle
                    // whose certificate has since expired still contributes issuers.
                    val path = ChatCertCheck.validatedPath(
                        leaf, trust, roots + CertChain.certificates(b.chain),
                        Instant.ofEpochSecond(b.created),
                    )
                    // Only the inner links of the path are collected, never its first or last
                    // entry; links already in the own chain or already collected are skipped.
                    if (path != null) for (link in path.drop(1).dropLast(1)) {
                        if (link in roots || link in peerIssuers) continue
                        peerIssuers.add(link)
                    }
                }
                // An unparsable leaf skips only its sender entry; its issuers were already
                // collected.
                val info = try { CertInfo(leaf.encoded) } catch (e: Exception) { continue }
                val nb = ChatE2EEService.notBefore(info.der)?.epochSecond ?: 0L
                // Keyed by device, so a later bundle for the same device overwrites an earlier
                // one.
                input.senders[b.device] = NotifyCache.Sender(
                    principal = addr,
                    spki = info.spki,
                    serial = b.serial,
                    notBefore = maxOf(0L, nb),
                    notAfter = maxOf(0L, info.notAfter.epochSecond),
                )
            }
        }
        // CRL coverage includes the collected peer issuers.
        input.crl = NotifyCRL.withPeerIssuers(crl, peerIssuers)

        input.settled = NotifySettled.ids(now)
        input.prefs = prefs(chat, model, now)
        return input
    }

    /** Best known CRL coverage: latest accepted fetch, else carried forward
     * from the existing cache when it was fetched, else a summary of the
     * stored CRLs for the own roots (empty without a CA certificate). */
    fun currentCRL(rec: IdentityRecord): NotifyCache.CRL {
        NotifyCRL.latest?.let { return it }
        // Only a cached CRL that was actually fetched is carried forward; one that was only
        // summarised falls through to the stored CRLs.
        NotifyCache.load()?.crl?.let { if (it.fetched > 0L) return it }
        val anchor = rec.caCertificate ?: return NotifyCache.CRL.empty
        return NotifyCRL.summary(E2EECRLStore.shared.crls(listOf(anchor) + rec.chainCertificates), null)
    }

    /** Re-derive the entire cache from the current E2EE state. No-op in
     * demo mode; an own-device revocation wipes instead of writing. */
    fun write(chat: ChatStore, now: Instant = Instant.now()) {
        if (ChatDemo.active) return
        val model = chat.model ?: return
        val rec = model.identity.value ?: return
        // Revocation is handled before the store is loaded, and wipes instead of writing.
        if (chat.e2ee.revoked) { ownRevoked(); return }
        if (!chat.e2ee.loadStore()) return // keychain unavailable: no cache
        val cache = make(input(chat, model, rec, currentCRL(rec), now), now)
        if (!store(cache)) model.log("notify: cache not written")
    }

    /** Post-sync entry point: refresh the CRL when the 1h cap elapsed, then
     * rewrite the cache. No model or identity = nothing to do. */
    suspend fun afterSync(chat: ChatStore, now: Instant = Instant.now()) {
        if (ChatDemo.active) return
        val model = chat.model ?: return
        val rec = model.identity.value ?: return
        // With no known fetch time, elapsed is large, so a refetch happens whenever a client
        // exists.
        val fetched = NotifyCRL.latest?.fetched ?: NotifyCache.load()?.crl?.fetched ?: 0L
        val elapsed = now.seconds - fetched
        val client = model.client
        if (elapsed > crlRefetchAfter && client != null) {
            val got = NotifyCRL.fetch(client, rec, now)
            // A failed fetch (null) still goes on to rewrite the cache with the existing CRL.
            if (got?.ownRevoked == true) { ownRevoked(); return }
        }
        write(chat, now)
        PushReplay.prune(now = now)
    }
}
