package com.selbelor.meet.chate2ee

import com.selbelor.meet.core.ChatChannel
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.chatNumber
import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.CertInfo
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.concurrent.CancellationException

class ChatE2EEService {
    private var ca: X509Certificate? = null
    private var relayForbidsShare: Boolean = false
    private var st = ChatE2EEState()
    private var intermediates: List<X509Certificate> = emptyList()
    private var me: String = ""
    private var myDevice: String = ""

    // --- bundles ---

    private val bundles = HashMap<String, List<ChatBundle>>()
    private val refused = HashMap<String, List<String>>()

    // When each principal's bundles were last fetched
    private val bundlesAt = HashMap<String, Instant>()

    suspend fun loadBundles(principals: List<String>, force: Boolean = false) {
        if (!ready) return
        val ca = this.ca ?: return
        val (client, session) = relayOrNull() ?: return
        val unique = principals.filter { ChatE2EE.validPrincipal(it) && !ChatE2EE.isGuestPrincipal(it) }.distinct()
        val toLoad = unique.filter { p ->
            if (force) return@filter true
            val fresh = bundlesAt[p]
            // A principal is refetched only when it has never been fetched or its last fetch is
            // over 5 minutes (300,000 ms) old; force skips this check.
            fresh == null || Instant.now().toEpochMilli() - fresh.toEpochMilli() > 5 * 60 * 1000
        }
        for (batch in toLoad.chunked(200)) {
            val raw = try {
                client.get(
                    "/v1/chat/devices",
                    mapOf(
                        "session" to session,
                        "p" to batch.joinToString(","),
                    )
                )
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still stops. Any other failure skips
                // the batch and leaves its cached bundles and timestamps as they were, so those
                // principals are retried on the next call.
                if (e is CancellationException) throw e
                continue
            }
            // Either key is accepted. If both are missing, the list is empty, which clears the
            // batch's bundles.
            val entries = (raw["devices"] as? List<*>)
                ?: (raw["bundles"] as? List<*>)
                ?: emptyList<Any>()
            val verified = mutableMapOf<String, MutableList<ChatBundle>>()
            val byPrincipal = mutableMapOf<String, MutableList<String>>()
            val now = Instant.now()
            for (entry in entries) {
                val b = ChatBundle.from(entry) ?: continue
                // Rows for principals not requested in this batch are ignored.
                if (b.principal !in batch) continue
                // first seen = earliest row ever for the device
                val key = b.ref
                // This runs before verification, so rows that fail to verify still count toward
                // the earliest creation time.
                firstCreated[key] = minOf(firstCreated[key] ?: b.created, b.created)
                val cert = b.verify(now, ca, intermediates)
                if (cert != null) {
                    val list = verified.getOrPut(b.principal) { mutableListOf() }
                    // keep the newest verified row per device
                    val i = list.indexOfFirst { it.device == b.device }
                    if (i >= 0) {
                        if (list[i].created < b.created) list[i] = b
                    } else {
                        list.add(b)
                    }
                    labels[b.device] = cert.info.deviceLabel
                    expiredDevices.remove(b.device)
                    noteDevice(b, notBefore(cert.info.der), cert.info.viaSSO)
                } else {
                    byPrincipal.getOrPut(b.principal) { mutableListOf() }.add(b.device)
                    // an archive device whose certificate has lapsed is remembered as expired
                    if (ChatMemberKind.of(b.principal) == ChatMemberKind.archive) {
                        // If the certificate cannot be parsed, the device is not marked expired.
                        val info = CertChain.certificate(b.cert)?.let { runCatching { CertInfo(it) }.getOrNull() }
                        if (info != null && info.notAfter < now) expiredDevices.add(b.device)
                    }
                }
            }
            // Every principal in the batch is overwritten, even one with no rows. It gets empty
            // lists and a fresh timestamp.
            for (p in batch) {
                bundles[p] = verified[p]?.toList().orEmpty()
                refused[p] = byPrincipal[p]?.toList().orEmpty()
                bundlesAt[p] = now
            }
        }
    }

    fun verifiedBundles(principal: String): List<ChatBundle> = bundles[principal].orEmpty()

    private fun bundle(principal: String, device: String, serial: String? = null): ChatBundle? =
        bundles[principal]?.firstOrNull {
            it.device == device && (serial == null || it.serial == serial)
        }

    // Name a device can carry, read from its certificate by
    // loadBundles.
    private val labels = HashMap<String, String>()

    /**
     * A missing or empty label falls back to "device".
     */
    fun deviceLabel(device: String): String = labels[device]?.ifEmpty { null } ?: "device"

    // "NAME's <device-label> (<tag>)", the tag part only when there is one
    fun deviceName(principal: String, device: String, person: String): String {
        val tag = deviceTag(principal, device)
        return "$person's ${deviceLabel(device)}${if (tag.isEmpty()) "" else " ($tag)"}"
    }

    // --- device notices & history share ---

    private val expiredDevices = HashSet<String>()

    // Earliest creation time seen per device.
    private val firstCreated = HashMap<ChatE2EE.DeviceRef, Long>()

    private fun noteDevice(
        b: ChatBundle,
        notBefore: Instant?,
        viaSSO: Boolean = false,
    ) {
        val known = st.knownDevices[b.principal].orEmpty()
        if (b.device in known) return
        // A principal's first known device only sets the baseline and never triggers a notice or a
        // history offer.
        val first = known.isEmpty()
        st.knownDevices = st.knownDevices + (b.principal to (known + b.device))
        save()
        // Tell the user when another device of theirs was enrolled through SSO.
        if (b.principal == me && b.device != myDevice && !first && viaSSO) {
            raise(
                "account",
                ChatPC1Words.newDeviceBySSO(
                    deviceLabel(b.device),
                    "your organization",
                    (notBefore ?: Instant.now()).toEpochMilli() / 1000.0,
                ),
            )
        }
        if (
            b.principal == me && b.device != myDevice &&
            !first && st.historyShare && !relayForbidsShare
            // Web devices are never offered history
            && !isWebDevice(b)
            // Only a device that appeared within the last day is offered history
            && notBefore != null && Instant.now().toEpochMilli() - notBefore.toEpochMilli() <= 86_400_000
        ) {
            // A device already queued for a share request is not added twice.
            if (shareRequests.any { it.device == b.device }) return
            shareRequests = shareRequests + b
        }
    }

    // --- conversation ids, rendering gate ---

    fun cid(key: ChatConvKey): String? = when (key.scope) {
        // If dmCid throws, the result is null, so noteDM ignores the view and isEncrypted returns
        // false.
        ChatConvKey.Scope.dm -> runCatching {
            ChatE2EE.dmCid(me, key.target)
        }.getOrNull()
        else -> ChatE2EE.channelCid(key.target)
    }

    // Last encrypted verdict and watermark the relay gave per DM conversation id.
    private val dmView = HashMap<String, Pair<Boolean, Double>>()

    fun noteDM(key: ChatConvKey, view: Map<String, Any?>) {
        if (key.scope != ChatConvKey.Scope.dm) return
        val id = cid(key) ?: return
        val on = view["e2ee"] as? Boolean ?: false
        val since = chatNumber(view["e2ee_since"]) ?: 0.0
        dmView[id] = Pair(on, since)
        // A false verdict never removes a pin, so once a conversation is pinned it stays
        // encrypted.
        if (on) pin(id, since)
    }

    // Pins a conversation as encrypted, keeping the earliest watermark.
    private fun pin(cid: String, since: Double) {
        var c = st.pins[cid] ?: ChatPinnedConv(true, since)
        c = c.copy(encrypted = true)
        // A since of 0 means no watermark. For example, a pin at 100 with a new since of 80
        // becomes 80, while a new since of 0 changes nothing.
        if (since > 0 && (c.since == 0.0 || since < c.since)) c = c.copy(since = since)
        if (st.pins[cid] != c) {
            st.pins = st.pins + (cid to c)
            save()
        }
    }

    fun isEncrypted(key: ChatConvKey, channel: ChatChannel? = null): Boolean {
        val id = cid(key) ?: return false
        // The checks run in order: a pin wins, then a channel marked e2ee that is not bridgeable,
        // then the relay's last DM verdict.
        st.pins[id]?.let { if (it.encrypted) return true }
        if (channel != null && channel.e2ee && !channel.bridgeable) return true
        dmView[id]?.let { return it.first }
        return false
    }

}
