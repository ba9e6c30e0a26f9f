package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.chatNumber
import java.time.Instant

class ChatE2EEService {

    private var st = ChatE2EEState()

    // Not persisted: the replay for keys still waiting on members runs at most once per service instance.
    private var waitingRefetched = false

    var onRoomKeys: (() -> Unit)? = null

    private var me: String? = null

    suspend fun fetchWraps() {
        if (!ready) return
        val (client, session) = relayOrNull() ?: return

        // One-time full replays of the keys log: resetting the floor re-reads it from the start.
        if (st.membersRechecked != true) {
            st.wrapAfter = 0
            st.membersRechecked = true
            save()
        }
        if (st.recoveryFetched != true) {
            st.wrapAfter = 0
            st.recoveryFetched = true
            save()
        }
        if (st.recheckRepeatedKeys()) { save(); rebuildBanners() }
        if (st.membersLogRechecked == true) {
            // Replay the log again only while some key is still waiting on its members.
            if (!waitingRefetched && st.keys.values.any { it.membersWaiting == true }) {
                st.wrapAfter = 0
                st.membersLogRechecked = true
                save()
            }
        } else {
            st.wrapAfter = 0
            st.membersLogRechecked = true
            save()
        }
        // This is set even when nothing was replayed, so later calls on this instance never reset
        // the floor here again.
        waitingRefetched = true

        var anyAccepted = false

        // Pages through the keys log from the stored seq floor; a full page means more may follow.
        while (true) {
            // A failed request counts as an empty page, so the loop ends with the floor unchanged
            // and the next call retries from the same point.
            val resp = runCatching {
                client.get("/v1/chat/keys", mapOf("session" to session, "after" to "${st.wrapAfter}", "limit" to "500"))
            }.getOrNull()
            val page = (resp?.get("wraps") as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()
            if (page.isEmpty()) break

            val wraps = page.mapNotNull { ChatWrap.from(it) }

            // Load the bundles of the senders, this user and the direct-message peers before accepting anything.
            val dms = wraps.mapNotNull { w -> conversationKey(w.cid)?.let { ChatConvKey.of(it) } }
                .filter { it.scope == ChatConvKey.Scope.dm }
                .map { it.target }
            loadBundles((wraps.map { it.fromP } + me + dms).distinct())

            for (pol in wraps.flatMap { it.pols.orEmpty() }.distinctBy { ChatE2EE.hex(it) }) {
                val archive = OrgPolicyBook.shared.ensure(pol)?.archive
                if (archive != null) loadBundles(listOf(archive.principal))
            }

            for (item in page) {
                val w = ChatWrap.from(item) ?: continue
                // A missing rts falls back to the local clock.
                val ts = chatNumber(item["rts"])?.let { Instant.ofEpochMilli(it.toLong()) } ?: Instant.now()
                if (accept(w, ts)) anyAccepted = true
            }

            // If no seq parses, the floor stays put. The loop only continues when the floor moved
            // and the page was full at 500, so a stalled page cannot repeat forever.
            val newFloor = page.mapNotNull { ChatWire.uint(it["seq"]) }.maxOrNull() ?: st.wrapAfter
            if (newFloor > st.wrapAfter) {
                st.wrapAfter = newFloor
                save()
                if (page.size >= 500) continue
            }
            break
        }

        // keysVersion and the listeners change only when at least one wrap was accepted across all
        // pages.
        if (anyAccepted) {
            keysVersion += 1
            onRoomKeys?.invoke()
            reopenAIWaiting()
        }

        checkOwnDevices()
    }
}
