package com.selbelor.meet.chate2ee

import com.selbelor.meet.call.E2EECrypto
import com.selbelor.meet.core.RelayClient
import java.security.cert.X509Certificate
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatE2EEService {
    private var caCertificate: X509Certificate? = null
    private var relayForbidsShare: Boolean = false
    private val bundles = HashMap<String, List<ChatBundle>>()
    private var currentRoom: String? = null
    private var currentStay: String? = null
    private var state = ChatE2EEState()
    private var intermediates: List<X509Certificate>? = null
    private var myPrincipal: String? = null
    private var myDevice: String? = null
    private var mySerial: String? = null
    private val labels = HashMap<String, String>()
    private var catchUpBy: String? = null

    /** Uploads all items from one snapshot, chunked to respect the relay
     *  cap, stopping at the first failure. Returns whether everything was
     *  accepted (a partial send never claims success). */
    private suspend fun postShares(
        client: RelayClient,
        token: String,
        all: List<Map<String, Any?>>,
    ): Boolean {
        var from = 0
        while (from < all.size) {
            // Copies each window of at most 500 items, so 1,200 items post as 500, 500 and 200.
            val batch = all.subList(from, minOf(from + 500, all.size)).toList()
            try {
                client.post(
                    "/v1/chat/keys",
                    mapOf("session" to token, "share" to true, "wraps" to batch),
                )
            } catch (e: Throwable) {
                // Any throw ends the upload. Batches already accepted stay on the relay, but the
                // result is still false.
                return false
            }
            from += batch.size
        }
        return true
    }

    /** This identity's other bundled devices that can receive restored keys
     *  (web devices are hidden), sorted by label. */
    fun restoreTargets(): List<ChatBundle> {
        val principal = myPrincipal ?: return emptyList()
        return (bundles[principal] ?: emptyList())
            .filter { it.device != myDevice && !isWebDevice(it) }
            .sortedBy { deviceLabel(it.device) }
    }

    /** Wraps this device's message keys to `b` and uploads them as
     *  share-flagged batches. Returns the number of keys sent (0 =
     *  nothing to send), or null on failure. */
    @Suppress("ReturnCount")
    suspend fun restoreSend(b: ChatBundle, memberCids: Set<String>): Int? {
        if (relayForbidsShare) return null
        val principal = myPrincipal ?: return null
        // Only this identity's other devices, never web devices, may receive keys.
        if (b.principal != principal || b.device == myDevice || isWebDevice(b)) return null
        // The target must have a known bundle.
        bundle(principal, b.device, b.serial) ?: return null
        val (client, token) = relayOrNull() ?: return null

        // Latest message time (in seconds) per key ID.
        val watermarks = HashMap<String, Double>()
        for (it in state.items.values) {
            val session = keyID(it.cid, it.from, it.device, it.e)
            // Item times are in milliseconds. Items at 1,500 and 4,000 ms under one key give a
            // watermark of 4.0.
            watermarks[session] = maxOf(watermarks[session] ?: 0.0, it.s / 1000.0)
        }
        val items = ChatRestore.items(
            state.keys,
            state.recoveryKeys,
            memberCids + listOfNotNull(aiCid),
            b.device,
            watermarks,
        )
        // 0 means nothing to send, which callers can tell apart from null (failure).
        if (items.isEmpty()) return 0

        val wraps = withContext(Dispatchers.Default) {
            restoreSendShares(items, this@ChatE2EEService, b)
        }
        // Items existed but none could be wrapped, so this counts as a failure.
        if (wraps.isEmpty()) return null
        if (!postShares(client, token, wraps)) return null
        log("chat-e2ee: sent " + wraps.size + " message keys to " + b.device)
        val id = "out-" + b.device
        // Replaces any earlier outgoing notice for this device, keeping one per target.
        state.shareNotices =
            state.shareNotices.filter { it.id != id } +
                ChatShareNotice(id, labels[b.device] ?: b.device, nowS())
        shareNotices = state.shareNotices
        save()
        return wraps.size
    }

    // ── E2EE catch-up ──

    /** Builds and signs a catch-up announcement for the given room and stay. */
    fun catchUpOption(room: String, stay: String, on: Boolean): Map<String, Any?> {
        // The same timestamp is signed and sent as "ts" so the receiver can rebuild the exact
        // signed bytes.
        val now = nowMs
        val sig = sign(ChatE2EE.catchUpBytes(room, stay, myPrincipal, myDevice, on, now))
        return linkedMapOf(
            "room" to room, "stay" to stay, "by" to myPrincipal, "by_device" to myDevice,
            "serial" to mySerial, "on" to on, "ts" to now, "sig" to sig,
        )
    }

    /** Verifies and applies a catch-up announcement. Returns true when it was
     *  accepted: for the current room and stay, signed by a verified
     *  conversation member, and newer than the last accepted one. */
    @Suppress("ReturnCount")
    suspend fun receiveCatchUp(o: Map<String, Any?>): Boolean {
        val ca = caCertificate ?: return false
        val room = o["room"] as? String ?: return false
        val stay = o["stay"] as? String ?: return false
        // Checked before loadBundles so announcements for other rooms or stays cause no bundle
        // lookups.
        if (room != currentRoom || stay != currentStay) return false
        val by = o["by"] as? String ?: return false
        val byDevice = o["by_device"] as? String ?: return false
        val serial = o["serial"] as? String ?: return false
        val on = o["on"] as? Boolean ?: return false
        val ts = ChatWire.uint(o["ts"]) ?: return false
        val sig = o["sig"] as? String ?: return false

        // Resolve the signer's device key and verify `by` was a conversation
        // member. Unverifiable means untrusted: drop it.
        loadBundles(listOf(by))
        val b = bundle(by, byDevice, serial) ?: return false
        val verified = ChatCertCheck.check(
            b.cert, b.chain, by, ms(ts), Instant.now(), ca, intermediates,
        ) ?: return false
        if (!E2EECrypto.verify(sig, ChatE2EE.catchUpBytes(room, stay, by, byDevice, on, ts), verified.cert)) {
            return false
        }
        val members = roomConversationMembers()
        // When the member list is unknown (null), membership is not checked.
        if (members != null && !members.contains(by)) return false

        // Anti-replay, per (room, stay): a signed signal is only
        // believed if its timestamp is newer than the last accepted one.
        val key = "$room|$stay"
        // Equal timestamps are rejected too, so replaying the exact same signed announcement
        // fails. With no prior entry, any positive ts is accepted.
        if (ts <= (state.catchUpTS[key] ?: 0L)) return false
        state.catchUpTS = state.catchUpTS + (key to ts)
        // Turning off stores 0 here while catchUpTS keeps ts, so an older signed "on" cannot be
        // replayed afterwards.
        state.catchUp = state.catchUp + (key to if (on) ts else 0L)
        catchUpBy = if (on) by else ""
        save()
        return true
    }
}
