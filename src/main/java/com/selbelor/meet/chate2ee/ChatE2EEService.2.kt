package com.selbelor.meet.chate2ee

import com.selbelor.meet.AppCore
import com.selbelor.meet.call.E2EECRLSource
import com.selbelor.meet.call.E2EECRLStore
import com.selbelor.meet.call.E2EECertProfile
import com.selbelor.meet.call.E2EECrypto
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.crypto.SecIdentity
import java.math.BigInteger
import java.security.cert.X509Certificate
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class ChatE2EEService {

    private var model: MeetModel? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _historyShare = MutableStateFlow(false)

    var st: ChatE2EEState = ChatE2EEState()
        private set
    private var saveTask: Job? = null
    var storeLoaded: Boolean = false
        private set

    private var me: String = ""
    private var myDevice: String = ""
    private var mySerial: String = ""
    private var myCertPEM: String = ""
    private var myChainPEM: String = ""
    private var intermediates: List<X509Certificate> = emptyList()
    private var ca: X509Certificate? = null
    private var identity: SecIdentity? = null

    private val bundles: HashMap<String, List<ChatBundle>> = hashMapOf()
    private val refused: HashMap<String, List<String>> = hashMapOf()

    private val labels: HashMap<String, String> = hashMapOf()

    private val bundlesAt: HashMap<String, Instant> = hashMapOf()

    private var revoked = false

    private var waiting: Map<String, Pair<ChatConvKey, Map<String, Any>>> = emptyMap()

    private val logs: HashMap<String, ChatLogState> = hashMapOf()

    private val membersDeferred: HashMap<String, List<Pair<ChatWrap, Instant>>> = hashMapOf()

    private val dmView: HashMap<String, Pair<Boolean, Double>> = hashMapOf()

    private val descriptors: HashMap<String, ChatFileDescriptor> = hashMapOf()

    private fun save() {
        // Nothing is written until the store has loaded, so an empty state cannot overwrite the
        // saved one.
        if (!storeLoaded) return
        // Saves are debounced: each call cancels the pending write, so a burst of changes causes
        // one write 300 ms after the last.
        saveTask?.cancel()
        saveTask = scope.launch {
            delay(300L)
            if (isActive && storeLoaded) {
                ChatSealedStore.save(st)
            }
        }
    }

    private fun relay(): Pair<RelayClient, String> {
        val c = model?.client
        val s = model?.session
        if (c == null || s.isNullOrEmpty()) throw MeetError.Message("Not connected right now. Try again when you are back online.")
        return c to s
    }
    /**
     * Every error becomes null, so callers treat being offline as a silent no-op.
     */
    private fun relayOrNull(): Pair<RelayClient, String>? = try { relay() } catch (_: Throwable) { null }

    private fun sign(data: ByteArray): String =
        E2EECrypto.sign(data, identity ?: throw MeetError.Message("This phone has no certificate to sign with."))

    private val nowMs: Long get() = System.currentTimeMillis()

    private fun nowS(): Double = System.currentTimeMillis() / 1000.0

    private fun ms(x: Long): Instant = Instant.ofEpochMilli(x)

    // Left-pads or trims a scalar to exactly 48 raw bytes
    private fun raw48(v: BigInteger): ByteArray {
        val a = v.toByteArray()
        return when {
            a.size == 48 -> a
            // BigInteger.toByteArray adds a leading sign byte when the top bit is set, giving 49
            // bytes, so only the low 48 are kept. Shorter values are zero-padded on the left.
            a.size > 48 -> a.copyOfRange(a.size - 48, a.size)
            else -> ByteArray(48 - a.size) + a
        }
    }

    // ── own chat key ─────────────────────────────────────────────────────

    suspend fun ensureBundle() {
        if (!ready) return
        val (client, sess) = relayOrNull() ?: return
        var keys = ChatDCKStore.load().toMutableList()
        val nowSec = Instant.now().epochSecond

        val liveIdx = keys.indexOfFirst { it.replaced == null }.let { if (it >= 0) it else null }
        // the live key is rotated once it is 30 days old
        val nearExpiry = liveIdx?.let { (nowSec - keys[it].created).toDouble() >= 2_592_000.0 } ?: false
        val serialMatches = liveIdx?.let { keys[it].serial == mySerial } ?: false
        if (liveIdx != null && serialMatches && !nearExpiry && keys[liveIdx].published) return

        val record: ChatDCKRecord
        // An unpublished key for the current certificate that has not expired is reused, so a
        // failed publish is retried with the same key instead of a new one.
        if (liveIdx != null && !keys[liveIdx].published &&
            keys[liveIdx].serial == mySerial && nowSec < keys[liveIdx].expires) {
            record = keys[liveIdx]
        } else {
            // The old key is stamped as replaced rather than removed, so the new key becomes the
            // only one with no replaced time.
            val retired = if (liveIdx != null) keys[liveIdx].copy(replaced = nowSec) else null
            if (liveIdx != null && retired != null) keys[liveIdx] = retired
            val pair = P384.generate()
            val priv = pair.private
            val rawPriv = raw48((priv as ECPrivateKey).s)
            val pub = P384.x963(pair.public as ECPublicKey)
            // a new key expires 35 days after creation
            val fresh = ChatDCKRecord(rawPriv, pub, nowSec, nowSec + 3_024_000L, mySerial)
            keys.add(fresh)
            // The new key is stored before publishing, so a failed post leaves it on disk for the
            // next attempt.
            ChatDCKStore.save(keys)
            record = fresh
        }

        try {
            val unsigned = ChatBundle(
                me, myDevice, record.pub,
                record.created, record.expires,
                mySerial, myCertPEM, myChainPEM,
                "",
            )
            val signed = ChatBundle(me, myDevice, record.pub,
                record.created, record.expires, mySerial,
                myCertPEM, myChainPEM, sign(unsigned.signedBytes()))
            client.post("/v1/chat/devices", mapOf("session" to sess, "bundle" to signed.dict))
            // The store is reloaded after the suspending post, and the key is found by its public
            // key rather than by its old index.
            val fresh2 = ChatDCKStore.load().toMutableList()
            val publishedIdx = fresh2.indexOfFirst { it.pub.contentEquals(record.pub) }
            if (publishedIdx >= 0) fresh2[publishedIdx] = fresh2[publishedIdx].copy(published = true)
            ChatDCKStore.save(fresh2)
            log("chat-e2ee: published my chat key")
        } catch (t: Exception) {
            // Cancellation is rethrown so the coroutine still stops instead of being logged as a
            // publish failure.
            if (t is CancellationException) throw t
            log("chat-e2ee: could not publish my chat key")
            noteRelayError(t)
        }
    }

    suspend fun checkOwnRevocation() {
        val root = ca ?: return
        val ownIdentity = model?.identity?.value ?: return
        val client = model?.client ?: return
        val certOwn = E2EECertProfile.from(ownIdentity.certDER) ?: return
        val chain = listOf(root) + intermediates
        val source = object : E2EECRLSource {
            override suspend fun fetch(url: String): ByteArray? = client.getBytes(url)
        }
        E2EECRLStore.shared.refresh(source, chain)
        for (crl in E2EECRLStore.shared.crls(chain)) {
            // Serials are matched together with the issuer, because a serial only identifies a
            // certificate within one issuer's list.
            if (crl.issuerDER.contentEquals(certOwn.issuerDER) && crl.serials.contains(certOwn.serialHex)) {
                ownCertificateRevoked()
                return
            }
        }
    }

    fun noteRelayError(error: Throwable) {
        // Only a 403 whose message mentions "revoked", in any case, counts as revocation. Other
        // relay errors are ignored here.
        if (error is MeetError && error.status == 403 && error.localizedDescription.contains("revoked", true)) {
            ownCertificateRevoked()
        }
    }

    private fun ownCertificateRevoked() {
        log("chat-e2ee: this certificate is revoked; chat keys wiped")
        revoked = true
        AppCore.shared.chatAccountWipe?.run()
        ChatDCKStore.save(emptyList())
    }

    fun wipeAll() {
        // The pending debounced save is cancelled first so it cannot write the old state back into
        // the sealed store after the wipe.
        saveTask?.cancel()
        saveTask = null
        ChatSealedStore.wipe()
        st = ChatE2EEState()
        bundles.clear()
        logs.clear()
        waiting = emptyMap()
        descriptors.clear()
        membersDeferred.clear()
        refused.clear()
        labels.clear()
        bundlesAt.clear()
        dmView.clear()
        setShareRequests(emptyList()); setShareNotices(emptyList()); setCatchUpAsks(emptyList())
        _historyShare.value = historyShare
        rebuildBanners()
    }

}
