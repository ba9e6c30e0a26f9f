package com.selbelor.meet.chate2ee

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.selbelor.meet.AppCore
import com.selbelor.meet.call.BrowserTrust
import com.selbelor.meet.call.ChatGuestBundle
import com.selbelor.meet.call.E2EECRL
import com.selbelor.meet.call.E2EECRLStore
import com.selbelor.meet.call.E2EECertProfile
import com.selbelor.meet.call.E2EECrypto
import com.selbelor.meet.call.WebAccess
import com.selbelor.meet.call.isGuest
import com.selbelor.meet.chat.ChatDataInit
import com.selbelor.meet.chat.ChatHooks
import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.plain
import com.selbelor.meet.core.ChatChannel
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.SecureStore
import com.selbelor.meet.core.chatNumber
import com.selbelor.meet.core.getLocalizedDescription
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.CertInfo
import com.selbelor.meet.crypto.DERNode
import com.selbelor.meet.crypto.PEM
import com.selbelor.meet.crypto.SecIdentity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.text.Normalizer
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatE2EEService internal constructor(
    /** Where this phone keeps its chat keys and sealed state: the process's own unless given, one service a phone. */
    private val ownKeys: SecureStore? = null,
    private val ownFile: File? = null,
) {
    companion object {
        const val accountKey: String = "account"
        const val aiQueueMax: Int = 500
        const val ssoIdP: String = "your organization"
        const val docRotate: Long = 50_000
        /**
         * 604800 is 7 × 86400, seven days if counted in seconds; the joiner limit below is one
         * such day.
         */
        const val epochMaxAge: Double = 604800.0
        const val epochMaxMessages: Long = 5000
        const val joinerMaxEpochAge: Double = 86400.0
        const val maxShareKeys: Int = 20000
        const val wrapBatch: Int = 500
        /**
         * Built on first use; construction loads the store and registers the unlock receiver.
         */
        val shared: ChatE2EEService by lazy { ChatE2EEService() }

        /** notBefore from a x509::Certificate (TBSCertificate ::= SEQUENCE
         *  { [0] version?, serialNumber, signature, issuer, validity, ... };
         *  Validity ::= SEQUENCE { notBefore, notAfter }). */
        fun notBefore(der: ByteArray): Instant? {
            // Malformed DER gives null rather than an exception.
            val kids = runCatching { DERNode.root(der) }.getOrNull()?.children
            val tbs = kids?.firstOrNull()
            var i = 0
            // Validity follows the optional [0] version, serial, signature and issuer, so it is at
            // index 4 when the version tag 0xA0 is present and at index 3 otherwise.
            return tbs?.children?.let { v ->
                if (v.firstOrNull()?.tag == 0xA0) i++     // optional version
                i += 3                                    // serial, sigalg, issuer
                // Too few TBS fields also give null; notBefore is Validity's first child.
                if (v.size > i) v[i].children.firstOrNull()?.let { E2EECRL.time(it) } else null
            }
        }

        /** True when the bundle's certificate profile carries browser URIs. */
        fun isWebDevice(b: ChatBundle): Boolean {
            // A chain or profile that cannot be parsed counts as not a web device.
            val cert = CertChain.certificate(b.cert) ?: return false
            val profile = E2EECertProfile.from(cert.encoded) ?: return false
            return BrowserTrust.isWebCert(profile.uris)
        }
    }

    private val keys: SecureStore get() = ownKeys ?: SecureStore.shared
    private val storeFile: File get() = ownFile ?: ChatSealedStore.url
    private val storeKey = ChatSealedStore.KeyLookup { keys.lookup(ChatKeychain.service, ChatSealedStore.keyAccount) }

    private class OwnCheck(val key: String, val members: ByteArray, val base: List<ChatE2EE.DeviceRef>)

    /**
     * SupervisorJob keeps one failed child from cancelling the rest; Main.immediate skips the
     * re-dispatch when already on the main thread.
     */
    internal val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var chatDefaults: ChatDefaults = ChatE2EEBackings.defaults

    var managed: ManagedSettings = ManagedSettings { key -> ChatE2EEBackings.managed.string(key) }

    private val _banners = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    val bannersFlow: StateFlow<Map<String, List<String>>> = _banners.asStateFlow()
    var banners: Map<String, List<String>>
        get() = _banners.value
        private set(value) { _banners.value = value }

    private val _shareRequests = MutableStateFlow<List<ChatBundle>>(emptyList())
    val shareRequestsFlow: StateFlow<List<ChatBundle>> = _shareRequests.asStateFlow()
    var shareRequests: List<ChatBundle>
        get() = _shareRequests.value
        private set(value) { _shareRequests.value = value }

    private val _shareNotices = MutableStateFlow<List<ChatShareNotice>>(emptyList())
    val shareNoticesFlow: StateFlow<List<ChatShareNotice>> = _shareNotices.asStateFlow()
    var shareNotices: List<ChatShareNotice>
        get() = _shareNotices.value
        private set(value) { _shareNotices.value = value }

    private val _catchUpAsks = MutableStateFlow<List<CatchUpAsk>>(emptyList())
    val catchUpAsksFlow: StateFlow<List<CatchUpAsk>> = _catchUpAsks.asStateFlow()
    var catchUpAsks: List<CatchUpAsk>
        get() = _catchUpAsks.value
        private set(value) { _catchUpAsks.value = value }

    private val _keysVersion = MutableStateFlow(0)
    val keysVersionFlow: StateFlow<Int> = _keysVersion.asStateFlow()
    var keysVersion: Int
        get() = _keysVersion.value
        private set(value) { _keysVersion.value = value }

    private val _aiAlarm = MutableStateFlow("")
    val aiAlarmFlow: StateFlow<String> = _aiAlarm.asStateFlow()
    var aiAlarm: String
        get() = _aiAlarm.value
        private set(value) { _aiAlarm.value = value }

    private val _historyShare = MutableStateFlow(false)
    val historyShareFlow: StateFlow<Boolean> = _historyShare.asStateFlow()

    /** The local working set. */
    var st: ChatE2EEState = ChatE2EEState()
        private set

    /** Set when the sealed store could not be opened and was set aside;
     *  cleared once that has been logged. */
    private var setAside: Boolean = false
    /**
     * Lines are dropped while no model is attached.
     */
    private fun log(line: String) { model?.log?.invoke(line) }
    /** True once the sealed store has been loaded; stays false while it cannot be read yet. */
    var storeLoaded: Boolean = false
        private set
    // Not persisted: the replay for keys still waiting on members runs at most once per service instance.
    private var waitingRefetched: Boolean = false

    var conversationForRoom: ((String) -> ChatConvKey?)? = null
    var membersOf: ((ChatConvKey) -> Set<String>?)? = null
    var onRoomKeys: (() -> Unit)? = null
    var relayForbidsShare: Boolean = false
        private set
    var relayHolds: Boolean = false
        private set
    private var relayAIHistory: Boolean = false
    var revoked: Boolean = false
        private set
    private var saveTask: Job? = null

    init {
        // Registered only when a context is set, so without one the store is retried only through
        // later loadStore calls.
        loadStore()
        val context = ChatDataInit.context
        if (context != null) {
            ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // The sealed store may become readable once the user has unlocked the device.
                    scope.launch { loadStore() }
                }
            }, IntentFilter("android.intent.action.USER_UNLOCKED"), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    private var identity: SecIdentity? = null
    private var caCertificate: java.security.cert.X509Certificate? = null
    private var intermediates: List<java.security.cert.X509Certificate> = listOf()
    var me: String = ""; private set
    var myDevice: String = ""; private set
    private var mySerial: String = ""
    private var myCertPEM: String = ""
    private var myChainPEM: String = ""

    /** Key bundles per principal. */
    private val bundles: HashMap<String, List<ChatBundle>> = hashMapOf()
    private val refused: HashMap<String, List<String>> = hashMapOf()
    // Name a device can carry, read from its certificate by
    // loadBundles.
    private val labels: HashMap<String, String> = hashMapOf()
    // When each principal's bundles were last fetched
    private val bundlesAt: HashMap<String, Instant> = hashMapOf()
    // Earliest creation time seen per device.
    private val firstCreated: HashMap<ChatE2EE.DeviceRef, Long> = hashMapOf()
    /** Verified GIK per guest principal. */
    private val guestGIK: HashMap<String, ByteArray> = hashMapOf()
    var waiting: Map<String, Pair<ChatConvKey, Map<String, Any?>>> = mapOf()
        private set
    /** Per-conversation log state, keyed by cid. */
    private val logs: HashMap<String, ChatLogState> = hashMapOf()
    /** Deferred wraps per conversation, each with the time it was deferred. */
    private val membersDeferred: HashMap<String, MutableList<Pair<ChatWrap, Instant>>> = hashMapOf()
    // Last encrypted verdict and watermark the relay gave per DM conversation id.
    private val dmView: HashMap<String, Pair<Boolean, Double>> = hashMapOf()
    private val descriptors: HashMap<String, ChatFileDescriptor> = hashMapOf()
    private val expiredDevices: HashSet<String> = hashSetOf()
    // a failing members check queues the device set it was compared against
    private var ownCheckQueue: MutableList<OwnCheck> = ArrayList()
    private var ownDevicesCheckedAt: Instant = Instant.EPOCH
    private val archiveTries: HashSet<String> = hashSetOf()

    private var catchUpBy: String = ""
    var currentRoom: String = ""; private set
    var currentStay: String = ""; private set
    var roomWaiting: Map<String, Map<String, Any?>> = emptyMap()
        private set
    private var aiWaiting: Map<String, Map<String, Any?>> = emptyMap()
    private var helloPolicyHashes: Set<String> = emptySet()

    /**
     * Idempotent once loaded. NotNow leaves st and storeLoaded untouched, so attach, ready and the
     * unlock broadcast each retry it.
     */
    fun loadStore(): Boolean {
        if (storeLoaded) return true
        when (val result = ChatSealedStore.load(storeFile, storeKey)) {
            is ChatSealedStore.Loaded.NotNow -> return false
            is ChatSealedStore.Loaded.State -> st = result.state
            is ChatSealedStore.Loaded.SetAside -> { st = result.state; setAside = true }
        }
        // Does nothing before a model is attached; attach calls it again so the set-aside notice
        // is still logged once.
        logSetAside()
        storeLoaded = true
        // Published on the main scope; bumping keysVersion tells observers that keys changed with
        // the new state.
        scope.launch {
            shareNotices = st.shareNotices
            rebuildBanners()
            keysVersion++
            onRoomKeys?.invoke()
        }
        return true
    }

    private fun logSetAside() {
        if (setAside && model != null) {
            log("chat-e2ee: the local chat store could not be opened; it was kept aside and a new one started")
            setAside = false
        }
    }

    private var model: MeetModel? = null

    fun syncGuests() {
        val callE2EE = ChatHooks.callE2EE
        // With no call hook every guest is dropped; bundles that fail verification are ignored as
        // if absent.
        val mine = (if (callE2EE != null) callE2EE.chatGuestBundles() else null).orEmpty()
            .filter { it.verify() }
        val keep = mine.map(ChatGuestBundle::principal).toSet()
        // Must run before guestGIK is cleared, since its keys are the only record of which
        // principals were guests. Non-guest bundles are never touched.
        for (gone in guestGIK.keys.toList()) {
            if (gone !in keep) bundles.remove(gone)
        }
        guestGIK.clear()
        for (b in mine) {
            guestGIK[b.principal] = b.key
            // A guest has exactly one bundle, replacing any earlier one.
            bundles[b.principal] = listOf(b.asBundle)
        }
    }

    /** Checks a bundle signature: guest principals against their GIK, whose
     *  serial must match the stamped one; others against the bundle's cert chain. */
    private fun signedBy(b: ChatBundle, principal: String, sr: String, at: Instant, observed: Instant, sig: String, data: ByteArray): Boolean {
        if (ChatE2EE.isGuestPrincipal(principal)) {
            val gik = guestGIK[principal] ?: return false
            // The bundle must name this guest and carry the stamped serial, and that serial must
            // also be the one derived from the stored GIK.
            if (!b.isGuest() || b.principal != principal || b.serial != sr ||
                WebAccess.guestSerial(gik) != sr) return false
            return WebAccess.verifyGIK(gik, sig, data)
        }
        val ca = caCertificate ?: return false
        // A guest serial under a non-guest principal is refused before any chain check.
        if (ChatE2EE.isGuestSerial(sr)) return false
        val signer = ChatCertCheck.check(b.cert, b.chain, principal, at, observed, ca, intermediates) ?: return false
        return E2EECrypto.verify(sig, data, signer.cert)
    }

    fun attach(model: MeetModel) {
        this.model = model
        loadStore()
        logSetAside()
        // Without an identity or cert the model stays attached but earlier identity fields are
        // kept, and ready depends on them.
        val id = model.identity.value ?: return
        val cert = id.cert ?: return
        identity = id.secIdentity; caCertificate = id.caCertificate
        intermediates = id.chainCertificates
        me = cert.email; myDevice = ChatCertCheck.deviceID(cert); mySerial = cert.serialHex
        myCertPEM = PEM.encode(id.certDER, "CERTIFICATE"); myChainPEM = id.chainPEM ?: ""
        shareNotices = st.shareNotices
        OrgPolicyBook.shared.attach(model)
        OrgAIAssistant.shared.attach(model)
        rebuildBanners()
    }

    fun applyHello(h: Map<String, Any?>) {
        // Only an explicit false forbids sharing; a missing or non-boolean value allows it.
        // Pending share requests are then discarded.
        relayForbidsShare = (h["chat_history_share"] as? Boolean) == false
        if (relayForbidsShare) shareRequests = emptyList()
        _historyShare.value = historyShare
        // Holds and AI history need an explicit true; anything else turns them off.
        relayHolds = (h["holds"] as? Boolean) == true
        relayAIHistory = (h["ai_history"] as? Boolean) == true
        OrgPolicyBook.shared.applyHello(h)
        // A missing list gives an empty set; entries for which hashOf returns null are left out.
        helloPolicyHashes = (h["org_policies"] as? List<*>).orEmpty()
            .mapNotNull { OrgPolicyBook.shared.hashOf(it) }.toSet()
        scope.launch {
            rebuildBanners()
        }
    }

    /**
     * Also retries loading the sealed store, so this stays false while the store cannot be read
     * yet.
     */
    val ready: Boolean get() = !revoked && identity != null && caCertificate != null
            && myDevice.isNotEmpty() && ChatE2EE.validPrincipal(me) && loadStore()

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
                ChatSealedStore.save(st, storeFile, storeKey) { keys.setData(it, ChatKeychain.service, ChatSealedStore.keyAccount) }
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
        var keys = ChatDCKStore.load(this.keys).toMutableList()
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
            ChatDCKStore.save(keys, this.keys)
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
            val fresh2 = ChatDCKStore.load(this.keys).toMutableList()
            val publishedIdx = fresh2.indexOfFirst { it.pub.contentEquals(record.pub) }
            if (publishedIdx >= 0) fresh2[publishedIdx] = fresh2[publishedIdx].copy(published = true)
            ChatDCKStore.save(fresh2, this.keys)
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
        val root = caCertificate ?: return
        val ownIdentity = model?.identity?.value ?: return
        val client = model?.client ?: return
        val certOwn = E2EECertProfile.from(ownIdentity.certDER) ?: return
        val chain = listOf(root) + intermediates
        E2EECRLStore.shared.refresh(ChatE2EEServiceCheckOwnRevocation(client), chain)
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
        ChatDCKStore.save(emptyList(), keys)
    }

    fun wipeAll() {
        // The pending debounced save is cancelled first so it cannot write the old state back into
        // the sealed store after the wipe.
        saveTask?.cancel()
        saveTask = null
        ChatSealedStore.wipe(storeFile, keys)
        st = ChatE2EEState()
        // The wiped account's identity goes too: the next sign-in attaches its own.
        identity = null; caCertificate = null
        bundles.clear()
        logs.clear()
        waiting = emptyMap()
        descriptors.clear()
        membersDeferred.clear()
        refused.clear()
        labels.clear()
        bundlesAt.clear()
        dmView.clear()
        shareRequests = emptyList(); shareNotices = emptyList(); catchUpAsks = emptyList()
        _historyShare.value = historyShare
        rebuildBanners()
    }

    // --- bundles ---

    suspend fun loadBundles(principals: List<String>, force: Boolean = false) {
        if (!ready) return
        val ca = this.caCertificate ?: return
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

    suspend fun prepare(channel: ChatChannel): ChatLogState? {
        val cid = ChatE2EE.channelCid(channel.id)
        if (!ready) return null
        // A channel once pinned as encrypted is still processed even if it no longer reports e2ee.
        if (!channel.e2ee && st.pins[cid]?.encrypted != true) return null
        // Bridgeable channels are only handled after they have been pinned.
        if (channel.bridgeable && st.pins[cid] == null) return null

        var log = channel.log
        // A log shorter than the stored head sequence lags what was already accepted, so it is
        // refetched. An empty log is refetched too.
        if (log.isEmpty() || log.size.toLong() < (st.heads[cid]?.seq ?: 0L)) {
            // Without a relay, or when the fetch fails, the channel's own log is used
            val relay = relayOrNull()
            if (relay != null) {
                val (client, session) = relay
                val wire = runCatching {
                    client.get("/v1/chat/log", mapOf(
                        "session" to session,
                        "cid" to cid,
                        "after" to "0")) as Map<*, *>
                }.getOrNull()
                if (wire != null) {
                    log = ((wire["log"] as? List<*>)
                        ?: (wire["entries"] as? List<*>)
                        ?: emptyList<Any?>()).mapNotNull { ChatLogEntry.from(it) }
                }
            }
        }

        // Bundles for authors, current members and everyone named in entries are loaded before
        // replay, because verifyLogEntry fails without a bundle.
        val keys = (log.map { it.by } + channel.members + log.flatMap { it.who })
            .distinct()
        loadBundles(keys)

        val digests = log.mapNotNull { it.policy }
            .distinctBy { ChatE2EE.hex(it) }
        // Each distinct policy digest is fetched once, before replay applies the log rules.
        for (digest in digests) { OrgPolicyBook.shared.ensure(digest) }
        val replay = ChatLog.replay(
            cid, log,
            st.heads[cid]?.head,
            // Entries up to the seq this phone already accepted are not judged again against newer policies.
            OrgPolicyBook.shared.logRules.apply { kept = st.heads[cid]?.seq ?: 0L }
        ) { e, bytes -> verifyLogEntry(e, bytes) }
        val chatKey = ChatConvKey.channel(channel.id).id
        val logState = replay.getOrElse {
            raise(chatKey, "This conversation's member list was changed in a way that could not be verified")
            return null
        }
        // A replay that succeeds but ends at sequence 0 or below (for example an empty log) is
        // still treated as unverifiable.
        if (logState.head.seq <= 0) {
            raise(chatKey, "The member list of this conversation could not be verified")
            return null
        }
        st.heads = st.heads + (cid to ChatHeadRecord(
            seq = logState.head.seq,
            hashes = log.map { ChatE2EE.hex(it.hash(cid)) }))
        pin(cid, since = logState.since.toDouble())
        logs[cid] = logState
        // Replay succeeded, so any earlier replay failure banner is cleared before the member
        // comparison.
        clear(chatKey, "This conversation's member list was changed in a way that could not be verified")
        if (channel.members.toSet() != logState.members) {
            raise(chatKey, "The member list of this conversation could not be verified")
        } else {
            clear(chatKey, "The member list of this conversation could not be verified")
        }
        save()
        judgeDeferredMembers(cid)
        keepArchiveCurrent(channel, cid, logState)
        return logState
    }

    private fun verifyLogEntry(entry: ChatLogEntry, bytes: ByteArray): Boolean {
        val caCert = caCertificate ?: return false
        // Entries without a positive report time are rejected before any certificate work.
        if (entry.rts <= 0) return false
        val bundle = bundle(entry.by, entry.byDevice) ?: return false
        val signer: ChatCertCheck.Signer = ChatCertCheck.check(
            bundle.cert,
            chainPEM = bundle.chain,
            principal = entry.by,
            at = ms(entry.ts),
            observed = ms(entry.rts),
            ca = caCert,
            intermediates = intermediates) ?: return false
        val crypto = E2EECrypto.verify(
            signature = entry.sig,
            data = bytes,
            cert = signer.cert)
        return crypto
    }

    fun logState(key: ChatConvKey): ChatLogState? =
        cid(key)?.let { logs[it] }

    suspend fun answerBaseline(channel: ChatChannel, yes: Boolean) {
        val cid = ChatE2EE.channelCid(channel.id)
        // The answer is stored either way. Only a yes goes on to post a confirm entry.
        st.baselineAnswer = st.baselineAnswer + (cid to yes)
        save()
        // The banner reads keysVersion, so the answered question goes at once.
        keysVersion++
        if (!yes) return
        val logState = logs[cid] ?: return
        val (client, session) = relayOrNull() ?: return
        // Chains onto the current head: seq is head plus one and prev is the head hash. ts never
        // goes below the last entry's, e.g. lastTS 1000 with now 900 gives 1000.
        val declared = ChatLogEntry(
            seq = logState.head.seq + 1,
            op = "confirm",
            by = me,
            byDevice = myDevice,
            who = emptyList(),
            ts = maxOf(nowMs, logState.lastTS),
            prev = logState.head.hash)
        // If signing fails, the confirm entry is silently dropped.
        val sig = try { sign(declared.signedBytes(cid)) } catch (_: Throwable) { return }
        val entry = ChatLogEntry(
            seq = declared.seq, op = declared.op, by = me, byDevice = myDevice,
            who = emptyList(), ts = declared.ts, prev = declared.prev, sig = sig)
        try {
            client.post("/v1/chat/log", mapOf(
                "session" to session, "cid" to cid, "entry" to entry.dict))
        } catch (_: Throwable) { /* a failed post is ignored */ }
    }

    fun baselineQuestion(key: ChatConvKey): Pair<Instant, String>? {
        val cid = cid(key) ?: return null
        val logState = logs[cid] ?: return null
        val by = logState.baselineBy ?: return null
        // The question is hidden once answered locally or once this principal has already
        // confirmed.
        if (st.baselineAnswer[cid] != null ||
            logState.confirmedBy.contains(me)) return null
        return ms(logState.baselineTS) to by
    }

    fun baselineRefused(key: ChatConvKey): Boolean =
        cid(key)?.let { st.baselineAnswer[it] == false } == true

    fun logEntry(channel: ChatChannel, op: String, who: List<String>): Map<String, Any?>? {
        val cid = ChatE2EE.channelCid(channel.id)
        if (!isEncrypted(ChatConvKey.channel(channel.id), channel)) return null
        val logState = logs[cid]
            ?: throw MeetError.Message("The member list of this conversation could not be verified")
        val declared = ChatLogEntry(
            seq = logState.head.seq + 1,
            op = op,
            by = me,
            byDevice = myDevice,
            who = ChatE2EE.byteSorted(who),
            ts = maxOf(nowMs, logState.lastTS),
            prev = logState.head.hash)
        // Unlike answerBaseline, a signing failure propagates to the caller.
        val sig = sign(declared.signedBytes(cid))
        return ChatLogEntry(
            seq = declared.seq, op = op, by = me, byDevice = myDevice,
            who = declared.who, ts = declared.ts, prev = declared.prev, sig = sig).dict
    }

    fun createEntry(channelID: String, kind: String, members: List<String>,
                    bridgeable: Boolean): Map<String, Any?> {
        val cid = ChatE2EE.channelCid(channelID)
        // The creator is always included, duplicates are dropped, and the list is byte-sorted.
        val all = (members + me).distinct().let { ChatE2EE.byteSorted(it) }
        // The first entry starts the chain at seq 1 with the zero hash as prev.
        val declared = ChatLogEntry(
            seq = 1, op = "create", by = me, byDevice = myDevice,
            who = all, ts = nowMs, prev = ChatE2EE.zeroHash,
            kind = kind, bridgeable = bridgeable, admins = listOf(me))
        val sig = sign(declared.signedBytes(cid))
        return ChatLogEntry(
            seq = 1, op = "create", by = me, byDevice = myDevice,
            who = all, ts = declared.ts, prev = declared.prev,
            kind = kind, bridgeable = bridgeable, admins = listOf(me),
            sig = sig).dict
    }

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

    // MARK: - Epoch
    private suspend fun epoch(
        cid: String,
        devices: List<ChatE2EE.DeviceRef>,
        head: ChatE2EE.Head,
        roleAt: Long,
        publicJoinOnly: Boolean,
        pols: List<ByteArray>? = null,
    ): ChatMyEpoch {
        val me = ChatE2EE.DeviceRef(this.me, myDevice)
        val others = devices.filter { it != me }
        // Ensures this device is in the set exactly once.
        val set = (devices + me).distinct()
        val hash = ChatE2EE.setHash(set)
        val floor = st.ownEpochFloor?.get(cid) ?: 0L
        var current = st.mine[cid]
        if (current != null) {
            // Changes below apply to a copy; the stored epoch only changes when the copy is put
            // back into st.mine.
            current = current.copy()
            val age = nowS() - current.started
            // True when no device was removed from the epoch's set; added devices still count as
            // unchanged.
            val unchanged = set.toSet().containsAll(current.devices.toSet())
            val canJoin = unchanged && publicJoinOnly
            // The epoch stays usable for a week, 5000 seals and 50000 doc seals, unless a role change or the floor forces a rotation.
            val fresh = age < 604800.0 &&
                current.counter < 5000L &&
                roleAt <= current.roleOrRemovalAt &&
                (current.docCounter ?: 0L) < 50000L &&
                !ChatEpochRule.mustRotate(current.epoch, floor)
            if (fresh) {
                if (current.setHash.contentEquals(hash)) {
                    return current
                }
                // Within a day, devices that only joined get the current key instead of a new epoch.
                if (canJoin && age < 86400.0) {
                    // Only newly added devices get the existing key; this device never wraps to
                    // itself.
                    val adds = set.filter { !current.devices.contains(it) && it != me }
                    sendWraps(cid, current.epoch, current.key, adds, hash, head, pols)
                    current.devices = set
                    current.setHash = hash
                    st.mine = st.mine + (cid to current)
                    save()
                    return current
                }
            }
        }
        val number = ChatEpochRule.next(current?.epoch ?: 0L, ChatEpochHigh.get(cid, myDevice, chatDefaults), floor)
        if (!ChatE2EE.validCounter(number)) {
            throw MeetError.Message("This conversation used up its keys.")
        }

        // The high mark is raised before any wrap is sent, so a failure while sending still leaves
        // this number used.
        ChatEpochHigh.raise(cid, myDevice, number, chatDefaults)
        val key = E2EECrypto.randomKey()
        sendWraps(cid, number, key, others, hash, head, pols)
        // The new epoch starts at counter 0 and records the previous epoch number and its counter.
        val fresh = ChatMyEpoch(number, key, 0L, nowS(), hash, set, head.seq, roleAt, current?.epoch ?: 0L, current?.counter ?: 0L)
        st.mine = st.mine + (cid to fresh)
        st.keys = st.keys + (keyID(cid, this.me, myDevice, number) to ChatKeyRecord(key, nowS(), true))
        save()
        return fresh
    }

    private suspend fun sendWraps(
        cid: String,
        epoch: Long,
        key: ByteArray,
        recipients: List<ChatE2EE.DeviceRef>,
        members: ByteArray,
        head: ChatE2EE.Head,
        pols: List<ByteArray>? = null,
    ) {
        val dmCid = cid.startsWith("dm:")
        // Policies are only carried for direct and AI conversations.
        val policies = if (dmCid || ChatE2EE.isAiCid(cid)) pols ?: emptyList() else null
        // With no recipients, the relay is never contacted.
        if (recipients.isEmpty()) {
            return
        }
        val (client, session) = relay()
        val wraps = recipients.mapNotNull { target ->
            val bundle = bundle(target.principal, target.device) ?: return@mapNotNull null
            // Each recipient gets its own fresh ephemeral key pair.
            val ephemeral = P384.generate()
            val eph = P384.x963(ephemeral.public as ECPublicKey)
            val info = ChatWrap.info(cid, me, myDevice, epoch, target.principal, target.device, eph, bundle.dck)
            val sealed = ChatWrap.seal(key, ephemeral.private, bundle.dck, info)
            val timestamp = nowMs
            // The signature covers the bundle key hash, sealed key, member hash, head, timestamp,
            // serial and policies; policies are null outside direct and AI conversations.
            val preimage = ChatWrap.sigBytes(
                cid,
                me,
                myDevice,
                epoch,
                target.principal,
                target.device,
                eph,
                ChatE2EE.sha256(bundle.dck),
                sealed,
                members,
                head,
                timestamp,
                mySerial,
                policies,
            )
            ChatWrap(
                cid,
                me,
                myDevice,
                epoch,
                target.principal,
                target.device,
                eph,
                ChatE2EE.sha256(bundle.dck),
                sealed,
                members,
                head,
                timestamp,
                mySerial,
                sign(preimage),
            ).also {
                it.pols = policies
            }.dict
        }
        // Wraps go to the relay in batches of 500.
        for (offset in wraps.indices step 500) {
            // Example: 1200 wraps post as batches of 500, 500 and 200; toList copies each slice
            // out of the backing list.
            val batch = wraps.subList(offset, minOf(offset + 500, wraps.size)).toList()
            client.post("/v1/chat/keys", mapOf("session" to session, "wraps" to batch))
        }
    }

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
            // A signing device not in the cache (one enrolled since the last load) is fetched afresh.
            loadBundles(wraps.map { if (it.share) me to it.shareFrom else it.fromP to it.fromD }
                .filter { (p, d) -> bundle(p, d) == null }.map { it.first }.distinct(), force = true)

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

    // This part handles accepting incoming wrapped messages, keeping and restoring keys, and
    // checking that a conversation's members match.

    private fun accept(w: ChatWrap, observed: Instant, judging: Boolean = false): Boolean {
        caCertificate ?: return false
        if (w.toP != me || w.toD != myDevice) return false
        if (ChatMemberKind.of(w.fromP) == ChatMemberKind.archive) return false
        // only a person may send a share
        if (w.share && ChatMemberKind.of(w.fromP) != ChatMemberKind.person) return false
        if (OrgPolicyBook.shared.isAIApp(w.fromP)) return false
        // a share is signed by my own bundle
        val signer = if (w.share) me else w.fromP
        val sd = if (w.share) w.shareFrom else w.fromD
        if (ChatE2EE.isGuestPrincipal(w.fromP)) {
            if (w.share || w.cid != roomCid) return false
            syncGuests()
        }
        val b = bundle(signer, sd, w.serial) ?: return false
        // The signature is checked against the bundle's own principal at the wrap's ts and the
        // time it was observed.
        if (!signedBy(b, b.principal, w.serial, ms(w.ts), observed, w.sig, w.signed)) return false
        val dk = ChatDCKStore.load(keys)
            .firstOrNull { ChatE2EE.sha256(it.pub).contentEquals(w.dckSHA256) } ?: return false
        if (!ChatBundle.validAt(w.ts, dk.created, dk.expires)) return false
        val dckPriv = dk.key ?: return false
        // The info binds cid, sender, epoch, recipient, ephemeral key and dk.pub, so a blob
        // wrapped for a different binding fails to open.
        val info = if (w.share) ChatWrap.shareInfo(w.cid, w.fromP, w.fromD, w.epoch, w.shareFrom, myDevice, w.eph, dk.pub)
            else ChatWrap.info(w.cid, w.fromP, w.fromD, w.epoch, me, myDevice, w.eph, dk.pub)
        // Any failure to open counts as a rejection.
        val keyBytes = runCatching { ChatWrap.open(w.blob, dckPriv, w.eph, info) }.getOrNull() ?: return false
        val id = keyID(w.cid, w.fromP, w.fromD, w.epoch)
        val holdKey = conversationKey(w.cid)
        // a channel cid whose log has not arrived yet defers the members check
        val convO = !w.share && w.cid.startsWith("ch:") && holdKey != null && logs[w.cid] == null
        // A record already exists for this cid, sender, device and epoch.
        st.keys[id]?.let { rec ->
            if (!rec.key.contentEquals(keyBytes)) {
                val myGot = st.recoveryKeys?.get(id) ?: emptyList()
                if (w.share) {
                    when (ChatRestore.take(keyBytes, rec.key, myGot, w.fromD, myDevice)) {
                        ChatRestore.Take.same -> return false
                        ChatRestore.Take.recovery -> {
                            val kept = ChatRecovery.adding(keyBytes, rec.key, myGot) ?: return false
                            keepRecovery(id, w, kept)
                            noteRestored(w)
                            save()
                            return true
                        }
                        else -> {
                            if (holdKey != null) raise(
                                holdKey,
                                "Someone sent two different keys for the same part of this conversation. Messages that use them are not shown.",
                            )
                            return false
                        }
                    }
                }
                if (convO) {
                    holdForLog(w, observed)
                    return false
                }
                // The members check goes in as a lambda, and a refused result raises the
                // duplicate-key alarm for the conversation.
                when (ChatRecovery.take(keyBytes, rec.key, myGot) { recoveryMembersOK(w, holdKey) }) {
                    ChatRestore.Take.recovery -> {
                        // The new key is appended to the recovery keys already kept for this id.
                        keepRecovery(id, w, myGot + listOf(keyBytes))
                        save()
                        return true
                    }
                    ChatRestore.Take.refused -> {
                        if (holdKey != null) raise(
                            holdKey,
                            "Someone sent two different keys for the same part of this conversation. Messages that use them are not shown.",
                        )
                        return false
                    }
                    else -> return false
                }
            }
            // a re-wrap to a key this device already holds
            if (rec.membersOK) return false
            if (w.share || w.cid == roomCid || ChatE2EE.isAiCid(w.cid)) return false
            val holdKeyA = holdKey ?: return false
            if (convO) {
                holdForLog(w, observed)
                return false
            }
            // a failed check only counts when judging or when the record waits on it
            val settle = judging || rec.membersWaiting == true
            if (membersMatch(w, holdKeyA)) {
                st.keys = st.keys + (id to rec.copy(membersOK = true, membersWaiting = null))
                // The alarm is cleared only when no key record for this cid is still unverified.
                val clean = st.keys.none { (other, orec) ->
                    !orec.membersOK && ChatE2EEState.splitKeyID(other)?.cid == w.cid
                }
                if (clean) clear(holdKeyA, "The members of this conversation could not be verified")
                save()
            } else if (settle) {
                // Clearing membersWaiting means later non-judging failures for this record no
                // longer raise.
                st.keys = st.keys + (id to rec.copy(membersWaiting = null))
                raise(holdKeyA, "The members of this conversation could not be verified")
            }
            return false
        }
        val ok: Boolean
        if (ChatE2EE.isAiCid(w.cid)) {
            if (w.cid != aiCid) return false
            if (w.share) {
                ok = true
            } else {
                ok = aiMembersMatch(w)
                if (!ok) aiAlarm = "The members of this conversation could not be verified"
            }
        } else if (!w.share && w.cid == roomCid) {
            // Room wraps must carry no head and hash exactly the current room devices.
            ok = w.head == ChatE2EE.Head.none && ChatE2EE.setHash(roomDevices()).contentEquals(w.members)
        } else if (convO) {
            holdForLog(w, observed)
            ok = false
        } else if (w.share || holdKey == null) {
            ok = true
        } else {
            ok = membersMatch(w, holdKey)
            if (!ok) raise(holdKey, "The members of this conversation could not be verified")
        }
        // a key taken before its log arrived waits for the members check
        st.keys = st.keys + (id to ChatKeyRecord(
            keyBytes,
            nowS(),
            ok,
            if (convO) true else null,
        ))
        if (w.share) {
            // The "in-" notice is added once per sending device and is never replaced; restores
            // use a separate "restored-" id.
            if (st.shareNotices.none { it.id == "in-${w.shareFrom}" }) {
                st.shareNotices = st.shareNotices + ChatShareNotice(
                    "in-${w.shareFrom}",
                    labels[myDevice] ?: "this phone",
                    nowS(),
                )
                shareNotices = st.shareNotices
            }
        }
        if (w.share) {
            noteRestored(w)
        }
        save()
        return true
    }

    private fun keepRecovery(id: String, w: ChatWrap, kept: List<ByteArray>) {
        val recovery = st.recoveryKeys ?: emptyMap()
        st.recoveryKeys = recovery + (id to kept)
        // drop this sender's unverified plaintexts in this conversation
        val items = st.items.toMutableMap()
        // Once a recovery key is kept, this sender's unverified items in the conversation are
        // removed.
        val lost = items.filter { (_, r) ->
            r.cid == w.cid && r.from == w.fromP && r.verdict == ChatE2EEMark.unverified
        }.keys
        for (tag in lost) items.remove(tag)
        st.items = items
    }

    // notes a restore from another device, at most once a minute per sender
    private fun noteRestored(w: ChatWrap) {
        val idShare = "restored-${w.shareFrom}"
        val now = nowS()
        val last = st.shareNotices.firstOrNull { it.id == idShare }
        // With a notice at 100.0, a restore at 159.9 is skipped and one at 160.0 replaces it.
        if (last != null && now - last.at < 60.0) return
        st.shareNotices = st.shareNotices.filterNot { it.id == idShare } +
            ChatShareNotice(
                idShare,
                deviceLabel(w.shareFrom),
                now,
                true,
            )
        shareNotices = st.shareNotices
    }

    private fun holdForLog(w: ChatWrap, observed: Instant) {
        val list = membersDeferred.getOrPut(w.cid) { mutableListOf() }
        // A wrap is deferred only once, keyed by its signature.
        if (list.any { (x, _) -> x.sig == w.sig }) return
        list.add(w to observed)
    }

    private fun judgeDeferredMembers(cid: String) {
        // The list is removed before replay, so a wrap that defers again while its log is still
        // missing goes into a new list rather than the one being iterated.
        val items = membersDeferred.remove(cid) ?: return
        var loggedTruth = false
        // Every deferred wrap is replayed even after one is accepted; judging lets a failed
        // members check settle and raise.
        for ((w, observed) in items) if (accept(w, observed, judging = true)) loggedTruth = true
        // bump the keys version once if any deferred wrap was accepted
        if (loggedTruth) keysVersion++
    }

    private fun recoveryMembersOK(w: ChatWrap, convKey: String?): Boolean {
        // These branches follow the members checks in accept for AI, room and other conversations.
        if (ChatE2EE.isAiCid(w.cid)) return w.cid == aiCid && aiMembersMatch(w)
        if (w.cid == roomCid)
            return w.head == ChatE2EE.Head.none && ChatE2EE.setHash(roomDevices()).contentEquals(w.members)
        convKey ?: return false
        return membersMatch(w, convKey)
    }

    // checks the wrap's member hash against this device's view of the conversation's members
    private fun membersMatch(w: ChatWrap, convKey: String): Boolean {
        val key = ChatConvKey.of(convKey) ?: return false
        val matches: Boolean
        val base: List<ChatE2EE.DeviceRef>
        if (key.scope == ChatConvKey.Scope.channel) {
            // a channel wrap names a head that must be in this device's chain
            val chain = st.heads[w.cid] ?: return false
            // Head seq is 1-based: seq 3 is compared with hashes[2], and seq 0 or a seq past the
            // chain's end is rejected.
            if (w.head.seq < 1 || w.head.seq > chain.hashes.size.toLong()) return false
            if (chain.hashes[(w.head.seq - 1).toInt()] != ChatE2EE.hex(w.head.hash)) return false
        } else if (w.head != ChatE2EE.Head.none) {
            return false
        }
        if (key.scope == ChatConvKey.Scope.dm) {
            // both sides' bundle devices, plus the archive devices of the pair's policies
            val refs = listOf(me, key.target).flatMap { m -> bundles[m].orEmpty().map { b -> b.ref } }
            val pols = w.pols.orEmpty().mapNotNull { OrgPolicyBook.shared.policy(it) }
            // Every listed policy must resolve, and the hash may match either the current device
            // set or the set as of the wrap's ts.
            matches = pols.size == w.pols.orEmpty().size && listOf(refs, asOf(refs, w)).any {
                ChatDMSet.membersOK(
                    w.members, it, me, key.target, pols,
                ) { got -> OrgPolicyBook.shared.pinned(got) }
            }
            base = refs + ChatDMSet.archiveDevices(ChatDMSet.policies(me, key.target, pols))
        } else {
            val memberSet = logState(key)?.members.orEmpty().toList()
            base = devices(key, memberSet)
            matches = ChatE2EE.setHash(base).contentEquals(w.members) ||
                ChatE2EE.setHash(asOf(base, w)).contentEquals(w.members)
        }
        // Only a mismatch queues an OwnCheck, along with the exact base it was compared against.
        if (!matches) ownCheckQueue.add(OwnCheck(convKey, w.members, base))
        return matches
    }

    private fun asOf(base: List<ChatE2EE.DeviceRef>, w: ChatWrap): List<ChatE2EE.DeviceRef> =
        ChatMembersAsOf.devices(base, firstCreated, w.ts)

    private fun conversationKey(cid: String): String? {
        if (cid.startsWith("ch:")) {
            val tag = cid.drop("ch:".length)
            // For example, "ch:general" gives the tag "general".
            return ChatConvKey.channel(tag).id
        } else if (cid.startsWith("dm:")) {
            // a dm cid is matched against every principal with a known bundle or device
            val names = (bundles.keys.toSet() + st.knownDevices.keys).toSet()
            for (other in names) {
                // A dmCid that throws counts as no match, and the first principal that matches
                // wins.
                if (runCatching { ChatE2EE.dmCid(me, other) }.getOrNull() == cid)
                    return ChatConvKey.dm(other).id
            }
        }
        return null
    }

    // ===== Sealing and opening =====

    /// What opening one message yields: its mark, and the envelope and payload when it opened.
    /// Result of opening a row: its verdict, the decoded envelope (if any), the decrypted payload
    /// (verified rows only) and the number of counters proven missing before it. Also the
    /// result of `openDocument` and `open`.
    class Opened internal constructor(
        val mark: ChatE2EEMark,
        val env: ChatEnvelope?,
        val payload: CJSON?,
        /// Messages missing before this one, older than it — 0 for an ordinary arrival.
        val missingBefore: Int,
    )

    /// The message id of a sealed message and its encrypted form.
    class Sealed(val mid: String, val enc: Map<String, Any>)

    /// Seals an outgoing message: checks the conversation's members, loads their key bundles,
    /// finds the current send epoch and seals the payload under it.
    @Throws(MeetError.Message::class)
    suspend fun seal(
        kind: ChatKind,
        payload: CJSON,
        key: ChatConvKey,
        channel: ChatChannel?,
        ref: String = "",
        mid: String? = null,
        thread: String = "",
        replyTo: String = "",
        also: Boolean = false,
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
        var prepared: ChatLogState? = null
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
            prepared = state
            relayMembers = channel.members
            // Bundles come from the prepared state's members, while relay devices come from
            // channel.members.
            loadBundles(state.members.toList())
        }
        // The verdict is asked only after the bundles are loaded, and any sentence it returns
        // blocks the send. It judges the member log this send prepared, which another prepare may
        // have moved on meanwhile.
        sendVerdict(key, prepared ?: logState(key)).sentence?.let { throw MeetError.Message(it) }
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
        ref: String,
        mid: String?,
        thread: String,
        replyTo: String,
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

    /**
     * Opens a row of conversation [cid]: verifies the sender, the member-list
     * head and the signature, decrypts the payload and records the verdict.
     * Rows that cannot be judged yet are held under [waitKey].
     */
    private fun openCid(
        row: Map<String, Any?>, cid: String, channelKey: ChatConvKey?, isDM: Boolean, waitKey: ChatConvKey?,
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
            val keptVerdict = kept.verdict
            val payload = if (keptVerdict == ChatE2EEMark.verified) {
                runCatching { CJSON.decodeCanonical(kept.payload) }.getOrNull()
            } else null
            val env = ChatEnvelope.from(row["enc"])
            if (payload != null && kept.kind == ChatKind.post) {
                collectFiles(payload)
            }
            return Opened(keptVerdict, env, payload, if (env != null) missing(cid, from, env, kept.series) else 0)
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
        val ca = this.caCertificate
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
        } else if (env.head != ChatE2EE.Head.none) {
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
        val s = (series ?: env.d) + (if (env.k.isDocument()) ":doc" else "")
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

  /** Drops a conversation's items sent before [before], then the keys no remaining item,
   *  nor this device's current epoch, still needs unless they are kept past the cutoff. */
  fun eraseExpired(cid: String, before: Instant) {
    // Cutoff in seconds as a Double, so 90 500 ms gives 90.5. Item times are compared in ms (90
    // 500.0) and key `kept` times in seconds.
    val cutoff = before.toEpochMilli() / 1000.0
    val cutoffMs = 1000.0 * cutoff
    // Strictly older only: an item sent exactly at the cutoff stays.
    st.items = st.items.filterNot { (_, item) -> item.cid == cid && item.s < cutoffMs }
    val live =
      st.items.values.filter { it.cid == cid }
        .map { keyID(cid, it.from, it.device, it.e) }.toSet()
    // Null when this device has no epoch here, so no key is spared as its own.
    val own = st.mine[cid]?.let { keyID(cid, me, myDevice, it.epoch) }
    st.keys =
      st.keys.filterNot { (id, rec) ->
        id.startsWith("$cid|") && id !in live && id != own && !(rec.kept > cutoff)
      }
    // Recovery keys follow whichever keys survived; a null map stays null.
    st.recoveryKeys = st.recoveryKeys?.filterKeys { st.keys[it] != null }
    save()
  }

  /** Drops all local material under a conversation's cid: items, keys, recovery
   *  keys, own epoch, counters, log state and deferred wraps. */
  fun forget(key: ChatConvKey) {
    val cid = cid(key) ?: return
    st.items = st.items.filterValues { it.cid != cid }
    st.keys = st.keys.filterKeys { !it.startsWith("$cid|") }
    st.recoveryKeys = st.recoveryKeys?.filterKeys { !it.startsWith("$cid|") }
    st.mine = st.mine - cid
    st.counters = st.counters.filterKeys { !it.startsWith("$cid|") }
    logs.remove(cid)
    membersDeferred.remove(cid)
    save()
  }

  /** Erases expired items per conversation. AI conversations follow the policy's
   *  `retention.ai` when it is set; the others follow their kind's retention days,
   *  else [retentionDays]. Then prunes the stored DCKs. */
  fun sweep(retentionDays: Double = 400.0) {
    val cap = OrgPolicyBook.shared.own
    val now = System.currentTimeMillis()
    for (cid in st.items.values.map { it.cid }.toSet()) {
      if (ChatE2EE.isAiCid(cid)) {
        cap?.retention?.get("ai")?.let { d ->
          eraseExpired(cid, Instant.ofEpochMilli(now - (d * 86_400_000.0).toLong()))
        }
      } else {
        // Without log state the kind is resolved from "".
        val kind = ChatRetention.kind(cid.startsWith("dm:"), logs[cid]?.kind ?: "")
        val days = ChatRetention.days(kind, cap, retentionDays) ?: retentionDays
        eraseExpired(cid, Instant.ofEpochMilli(now - (days * 86_400_000).toLong()))
      }
    }
    // DCKs are kept for the longest retention among dm, group and channel.
    val dckDays =
      listOf("dm", "group", "channel")
        .mapNotNull { ChatRetention.days(it, cap, retentionDays) }.maxOrNull()
        ?: retentionDays
    // Prune takes seconds: 400 days gives 34 560 000.
    ChatDCKStore.prune(Instant.now().epochSecond, (dckDays * 86400).toLong(), keys)
  }

  /**
   * NFD then strip marks, so "É" folds to "e".
   */
  private fun fold(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

  /**
   * Accent- and case-insensitive substring search over verified post and edit
   * bodies and their file clip texts, newest first.
   */
  fun search(q: String, limit: Int = 50): List<LocalHit> {
    val trimmed = q.trim()
    if (trimmed.isEmpty()) return emptyList()
    val needle = fold(trimmed)
    val out = mutableListOf<LocalHit>()
    for (item in st.items.values) {
      if (item.verdict != ChatE2EEMark.verified) continue
      if (item.kind != ChatKind.post && item.kind != ChatKind.edit) continue
      // Payloads that fail to decode are skipped.
      val node = runCatching { CJSON.decodeCanonical(item.payload) }.getOrNull() ?: continue
      val body = node["t"]?.text ?: continue
      val blind =
        (listOf(body) + (node["f"]?.list.orEmpty()).mapNotNull { it["clip"]?.get("tx")?.text })
      val snippet = blind.firstOrNull { fold(it).contains(needle) } ?: continue
      out +=
        LocalHit(
          item.cid,
          if (item.kind == ChatKind.edit) item.ref else item.mid,
          item.from,
          item.s / 1000.0,
          snippet.take(140),
        )
    }
    // The limit applies after sorting all hits, so the newest are kept.
    return out.sortedByDescending { it.ts }.take(limit)
  }

  fun keyFor(cid: String): ChatConvKey? {
    val key = conversationKey(cid) ?: return null
    return ChatConvKey.of(key)
  }

  /** Whether history sharing is on; a relay that forbids it overrides the local setting. */
  var historyShare: Boolean
    get() = st.historyShare && !relayForbidsShare
    set(value) {
      // The local choice is stored even while the relay forbids sharing; the flow gets the
      // effective value.
      st.historyShare = value
      save()
      if (!value) {
        shareRequests = emptyList()
      }
      _historyShare.value = historyShare
    }

  fun safetyCode(b: ChatBundle): String {
    val x509 = CertChain.certificate(b.cert) ?: return ""
    return E2EECrypto.safetyCode(x509) ?: ""
  }

  fun deviceTag(principal: String, device: String): String {
    val b = bundle(principal, device) ?: return ""
    return if (isWebDevice(b)) "Web" else ""
  }

  fun declineShare(b: ChatBundle) {
    shareRequests = shareRequests.filter { it.device != b.device }
  }

  /**
   * Approves a history share to another device of the same principal: wraps the
   * stored keys of the given conversations (at most 20 000) for that device and
   * posts them through the relay. Browsers never get history.
   */
  suspend fun approveShare(b: ChatBundle, memberCids: Set<String>) {
    // The request is removed before any check, so it is used up even when the share is refused
    // below.
    shareRequests = shareRequests.filter { it.device != b.device }
    if (!historyShare || b.principal != me) return
    val (relay, session) = relayOrNull() ?: return
    if (isWebDevice(b)) {
      log("chat-e2ee: history is never shared with a browser")
      return
    }
    val shares = buildList {
      for ((id, rec) in st.keys) {
        // Ids without four fields or with a non-numeric epoch are skipped.
        val parts = id.split("|").takeIf { it.size == 4 } ?: continue
        if (parts[0] !in memberCids) continue
        val epoch = parts[3].toLongOrNull() ?: continue
        // Checked before adding, so at most 20 000 wraps are built.
        if (size >= 20_000) break
        val wrap = shareItem(parts[0], parts[1], parts[2], epoch, rec.key, b) ?: continue
        add(wrap)
      }
    }
    // The notice is recorded only once the relay accepted the shares.
    if (!postShares(relay, session, shares)) return
    st.shareNotices =
        st.shareNotices +
            listOf(
                ChatShareNotice("out-${b.device}", labels[b.device] ?: b.device, nowS()),
            )
    shareNotices = st.shareNotices
    save()
  }

  internal fun shareItem(
      cid: String,
      kp: String,
      kd: String,
      epoch: Long,
      key: ByteArray,
      b: ChatBundle,
  ): Map<String, Any>? {
    // A fresh ephemeral key for every wrapped key.
    val eph = P384.generate()
    val ephX963 = P384.x963(eph.public as ECPublicKey)
    val aad =
        ChatWrap.shareInfo(cid, kp, kd, epoch, myDevice, b.device, ephX963, b.dck)
    val ct = runCatching { ChatWrap.seal(key, eph.private, b.dck, aad) }.getOrNull() ?: return null
    // The same time goes into the signature and the wrap, so both must match.
    val sentMs = nowMs
    // The signature covers this hash of the recipient's DCK, not the DCK itself.
    val dckHash = ChatE2EE.sha256(b.dck)
    val sig =
        runCatching {
              sign(
                  ChatWrap.shareSigBytes(
                      cid, kp, kd, epoch, myDevice, b.device, ephX963, dckHash, ct, sentMs, mySerial,
                  ),
              )
            }
            .getOrNull() ?: return null
    val wrap =
        ChatWrap(
            cid,
            kp,
            kd,
            epoch,
            me,
            b.device,
            ephX963,
            dckHash,
            ct,
            ChatE2EE.zeroHash,
            ChatE2EE.Head.none,
            sentMs,
            mySerial,
            sig,
        )
    wrap.share = true
    wrap.shareFrom = myDevice
    return wrap.dict
  }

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
        val principal = me ?: return emptyList()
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
        val principal = me ?: return null
        // Only this identity's other devices, never web devices, may receive keys.
        if (b.principal != principal || b.device == myDevice || isWebDevice(b)) return null
        // The target must have a known bundle.
        bundle(principal, b.device, b.serial) ?: return null
        val (client, token) = relayOrNull() ?: return null

        // Latest message time (in seconds) per key ID.
        val watermarks = HashMap<String, Double>()
        for (it in st.items.values) {
            val session = keyID(it.cid, it.from, it.device, it.e)
            // Item times are in milliseconds. Items at 1,500 and 4,000 ms under one key give a
            // watermark of 4.0.
            watermarks[session] = maxOf(watermarks[session] ?: 0.0, it.s / 1000.0)
        }
        val items = ChatRestore.items(
            st.keys,
            st.recoveryKeys,
            memberCids + listOfNotNull(aiCid),
            b.device,
            watermarks,
        )
        // 0 means nothing to send, which callers can tell apart from null (failure).
        if (items.isEmpty()) return 0

        val wraps = withContext(Dispatchers.Default) {
            ChatE2EEServiceRestoreSendShares(items, this@ChatE2EEService, b)()
        }
        // Items existed but none could be wrapped, so this counts as a failure.
        if (wraps.isEmpty()) return null
        if (!postShares(client, token, wraps)) return null
        log("chat-e2ee: sent " + wraps.size + " message keys to " + b.device)
        val id = "out-" + b.device
        // Replaces any earlier outgoing notice for this device, keeping one per target.
        st.shareNotices =
            st.shareNotices.filter { it.id != id } +
                ChatShareNotice(id, labels[b.device] ?: b.device, nowS())
        shareNotices = st.shareNotices
        save()
        return wraps.size
    }

    // ── E2EE catch-up ──

    /** Builds and signs a catch-up announcement for the given room and stay. */
    fun catchUpOption(room: String, stay: String, on: Boolean): Map<String, Any?> {
        // The same timestamp is signed and sent as "ts" so the receiver can rebuild the exact
        // signed bytes.
        val now = nowMs
        val sig = sign(ChatE2EE.catchUpBytes(room, stay, me, myDevice, on, now))
        return linkedMapOf(
            "room" to room, "stay" to stay, "by" to me, "by_device" to myDevice,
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
        if (ts <= (st.catchUpTS[key] ?: 0L)) return false
        st.catchUpTS = st.catchUpTS + (key to ts)
        // Turning off stores 0 here while catchUpTS keeps ts, so an older signed "on" cannot be
        // replayed afterwards.
        st.catchUp = st.catchUp + (key to if (on) ts else 0L)
        catchUpBy = if (on) by else ""
        save()
        return true
    }

  /** Who reacted to `target` with which emoji, read from the verified react events in `events`. */
  fun roomReactions(events: List<Map<String, Any?>>, target: String): Map<String, List<String>> {
    val fold = ArrayList<ChatFoldEvent>()
    for (row in events) {
      val mid = row["id"] as? String ?: continue
      // Falls back to "from" when a row has no "principal"; rows with neither are skipped.
      val from = (row["principal"] as? String) ?: (row["from"] as? String) ?: continue
      val opened = openRoom(row, from, mid, false, "")
      val env = opened.env ?: continue
      val payload = opened.payload ?: continue
      if (opened.mark != ChatE2EEMark.verified) continue
      if (env.r != target) continue
      if (env.k != ChatKind.react) continue
      fold.add(ChatFoldEvent(
        from, target, ChatKind.react, payload.get("n")?.counter ?: continue,
        env.s, env.d, mid, payload))
    }
    // Only verified react events aimed at `target` that carry a counter reach the fold.
    val states = ChatFoldEvent.fold(fold)
    val out = LinkedHashMap<String, List<String>>()
    for (event in states.values) {
      // Reactions whose folded payload is not switched on are left out.
      if (event.payload.get("on")?.boolean != true) continue
      val emoji = event.payload.get("emoji")?.text ?: continue
      out[emoji] = (out[emoji] ?: emptyList()) + event.principal
    }
    return out
  }

  /** Whether catch-up is switched on for the current room and stay. */
  private val catchUpOn: Boolean
    get() = (st.catchUp["${currentRoom}|${currentStay}"]
      ?: 0L) > 0L

  /** Wraps each of our own keys for `cid` to `joiner`. */
  suspend fun shareStay(cid: String, joiner: ChatBundle) {
    // The trailing separator keeps a device id from matching a longer one that starts with it,
    // such as "a1" against "a12".
    val prefix = "${cid}|${me}|${myDevice}|"
    val ours = LinkedHashMap<String, ChatKeyRecord>()
    for ((k, v) in st.keys) {
      if (k.startsWith(prefix)) ours[k] = v
    }
    for ((k, record) in ours) {
      // The last part of the key id is the epoch number
      val epochText = k.split("|").lastOrNull() ?: continue
      // Keys whose last segment is not a number are skipped and not shared.
      val epoch = epochText.toLongOrNull() ?: continue
      try {
        sendWraps(cid, epoch, record.key, listOf(joiner.ref),
          st.mine[cid]?.setHash ?: ChatE2EE.zeroHash, ChatE2EE.Head.none)
      } catch (e: Throwable) {
        // A failed send for one epoch does not stop the others
        continue
      }
    }
  }

  /** Drops `ask` from the pending asks and, if `yes`, shares the stay's keys with its joiner. */
  suspend fun answerCatchUp(ask: CatchUpAsk, yes: Boolean) {
    // The ask is removed even when `yes` is false or sharing fails.
    catchUpAsks = catchUpAsks.filterNot { it.id == ask.id }
    if (yes) shareStay(ChatE2EE.roomCid(ask.room, ask.stay), ask.joiner)
  }

  /** The conversation id of the current room and stay, or null when either is empty. */
  val roomCid: String?
    get() {
      val room = currentRoom
      val stay = currentStay
      if (room.isEmpty() || stay.isEmpty()) return null
      return ChatE2EE.roomCid(room, stay)
    }

  /** Switches to `room`/`stay`; another room drops what was waiting and the pending catch-up asks. */
  fun enterRoom(room: String, stay: String) {
    // Entering the same room and stay again keeps what was waiting and the pending asks.
    if (room != currentRoom || stay != currentStay) {
      roomWaiting = emptyMap()
      catchUpAsks = emptyList()
    }
    currentRoom = room
    currentStay = stay
  }

  /** Members of the conversation behind a dm-/cv- room; null for other rooms, empty when unknown. */
  private fun roomConversationMembers(): Set<String>? {
    val room = currentRoom
    if (!room.startsWith("dm-") && !room.startsWith("cv-")) return null
    // An unknown conversation gives an empty set rather than null, so the room still counts as a
    // conversation room.
    val conv = conversationForRoom?.invoke(room) ?: return emptySet()
    return membersOf?.invoke(conv) ?: return emptySet()
  }

  /** Whether messages in the current room are end-to-end encrypted. */
  val roomEncrypted: Boolean
    get() {
      if (!ready || roomCid == null) return false
      return ChatHooks.callE2EE?.everyoneInChat != false // no call: vacuously true
    }

  /**
   * Seals a room message of `kind` for the current room, after loading the bundles
   * of everyone in the call.
   */
  @Throws(MeetError.Message::class)
  suspend fun sealRoom(kind: ChatKind, payload: CJSON, ref: String = "", replyTo: String = ""): Sealed {
    val cid = if (ready) roomCid else null
    if (cid == null) throw MeetError.Message("This message could not be verified")
    // The set puts our own principal first and drops it if the call lists it again.
    val people = linkedSetOf(me)
    for (m in ChatHooks.callE2EE?.chatMembers() ?: emptyList()) people.add(m.principal)
    loadBundles(people.toList())

    val now = roomDevices()
    val membership = roomConversationMembers()
    val have = st.mine[cid]
    // Devices our current epoch does not cover get one catch-up ask each
    if (catchUpOn && membership == null && have != null) {
      for (ref in now.filterNot(have.devices::contains)) {
        // At most one pending ask per device.
        if (catchUpAsks.any { it.joiner.device == ref.device }) continue
        val key = bundle(ref.principal, ref.device) ?: continue
        catchUpAsks = catchUpAsks + CatchUpAsk("${cid}|${ref.device}", currentRoom, currentStay, catchUpBy, key)
      }
    }
    // Conversation rooms queue no asks; catch-up is passed to `epoch` as a flag instead.
    val fullFromNow = catchUpOn && membership != null
    val epoch = epoch(cid, now, ChatE2EE.Head.none, 0L, fullFromNow)
    return finishSeal(cid, epoch, kind, payload, ref, null, "", replyTo, false, ChatE2EE.Head.none)
  }

  /** Adds `alarm` under `room` unless it is already there, then saves and rebuilds the banners. */
  private fun raise(room: String, alarm: String) {
    val list = st.alarms[room] ?: emptyList()
    // Saves and rebuilds only when the alarm is new, so a room never lists an alarm twice.
    if (list.contains(alarm)) return
    st.alarms = st.alarms + (room to (list + alarm))
    save()
    rebuildBanners()
  }

  private fun clear(room: String, alarm: String) {
    val list = st.alarms[room] ?: return
    val i = list.indexOf(alarm)
    if (i < 0) return
    val rest = list.toMutableList()
    rest.removeAt(i)
    // A room with no alarms left is removed from the map.
    st.alarms = if (rest.isEmpty()) st.alarms - room else st.alarms + (room to rest)
    save()
    rebuildBanners()
  }

  private fun rebuildBanners() {
    banners = st.alarms
  }

    // This part covers file encryption, chunked reading, the reader lists and banners, send
    // verdicts, and keeping the archive current.

    fun encryptFile(source: File, name: String, mime: String): ChatEncryptedFile {
        val fileID = ChatE2EE.hex(ChatE2EE.randomBytes(16))
        val key = ChatE2EE.randomBytes(32)
        val cacheRoot = ChatDataInit.context?.cacheDir
            ?: File(System.getProperty("java.io.tmpdir") ?: ".")
        // The sealed output goes to the app cache, or to the JVM temp directory when there is no
        // context.
        val out = File(cacheRoot, "enc-$fileID")
        val digest = MessageDigest.getInstance("SHA-256")
        var plainLen = 0L
        FileInputStream(source).use { input ->
            FileOutputStream(out).use { output ->
                var index = 0L
                var chunk = readChunk(input)
                while (true) {
                    // The next chunk is read before this one is sealed. Only a chunk shorter than
                    // 65536 bytes is final, so a 100000-byte file gives chunk 0 (65536) and a
                    // final chunk 1 (34464). A 131072-byte file gives two full chunks and then an
                    // empty final chunk 2. An empty file gives one empty final chunk 0.
                    val lookahead = if (chunk.size == 65536) readChunk(input) else ByteArray(0)
                    val final = chunk.size < 65536
                    digest.update(chunk)
                    plainLen += chunk.size
                    output.write(ChatFileCrypto.sealChunk(chunk, key, fileID, index, final))
                    if (final) break
                    index++
                    chunk = lookahead
                }
            }
        }
        // The length and SHA-256 describe the plaintext, not the sealed output.
        return ChatEncryptedFile(out, fileID, key, plainLen, ChatE2EE.hex(digest.digest()))
    }

    /**
     * Fills a 65536-byte buffer across as many reads as the stream needs. A result shorter than
     * 65536 bytes therefore means the end of the stream was reached.
     */
    private fun readChunk(input: InputStream): ByteArray {
        val chunk = ByteArray(65536)
        var filled = 0
        while (filled < chunk.size) {
            val read = input.read(chunk, filled, chunk.size - filled)
            if (read < 0) break
            filled += read
        }
        return if (filled == chunk.size) chunk else chunk.copyOf(filled)
    }

    fun serviceReaders(key: ChatConvKey): List<ChatServiceReader> {
        val book = OrgPolicyBook.shared
        val out = mutableListOf<ChatServiceReader>()
        if (key.scope == ChatConvKey.Scope.dm) {
            if (ChatMemberKind.of(key.target) == ChatMemberKind.app) {
                val other = key.target
                out.add(ChatServiceReader(other, ChatMemberKind.app, book.orgOfService(other), false))
            }
            for (policy in book.dmPolicies(me, key.target)) {
                val archive = policy.archive ?: continue
                out.add(ChatServiceReader(archive.principal, ChatMemberKind.archive, policy.org, false))
            }
            return out
        }
        val state = logState(key) ?: return out
        // Sorted so readers appear in a stable order.
        for (principal in state.serviceMembers.sorted()) {
            out.add(ChatServiceReader(principal, ChatMemberKind.of(principal), book.orgOfService(principal), false))
        }
        for (principal in state.linked.sorted()) {
            out.add(
                ChatServiceReader(
                    principal,
                    ChatMemberKind.app,
                    book.orgOfService(principal),
                    true,
                ),
            )
        }
        return out
    }

    fun readerInfo(key: ChatConvKey): List<ChatReaderInfo> {
        val book = OrgPolicyBook.shared
        val state = logState(key)
        return serviceReaders(key).map { reader ->
            val policy = book.inForce(reader.org).policy
            val app = policy?.app(reader.principal)
            val sinceMs = state?.serviceSince?.get(reader.principal) ?: 0L
            // serviceSince is in milliseconds; since is in seconds.
            var since = sinceMs / 1000.0
            // An archive with no recorded join time falls back to its policy's since value.
            if (reader.kind == ChatMemberKind.archive && since == 0.0) since = policy?.archive?.since?.toDouble() ?: 0.0
            val host = if (reader.kind == ChatMemberKind.archive) {
                policy?.archive?.host ?: ""
            } else {
                app?.host ?: ""
            }
            ChatReaderInfo(
                principal = reader.principal,
                kind = reader.kind,
                name = if (reader.kind == ChatMemberKind.archive) {
                    "Archive"
                } else {
                    // Without a policy entry, the principal's part before "@" is shown.
                    app?.name ?: reader.principal.substringBefore("@")
                },
                orgLabel = book.label(reader.org),
                host = host,
                since = since,
                linked = reader.linked,
            )
        }
    }

    fun readersHeader(key: ChatConvKey): String? {
        // Linked apps are left out of the header and get their own banner instead.
        val names = readerInfo(key).filter { !it.linked }.map { it.display }
        return if (names.isEmpty()) null else ChatPC1Words.header(names)
    }

    fun readerBanners(key: ChatConvKey): List<String> {
        val out = mutableListOf<String>()
        for (reader in readerInfo(key)) {
            if (reader.kind == ChatMemberKind.archive) out.add(ChatPC1Words.archiveBanner(reader.orgLabel))
            if (reader.linked) out.add(ChatPC1Words.linkedBanner(reader.name, reader.orgLabel))
        }
        // The send verdict sentence is only shown for encrypted conversations.
        if (isEncrypted(key)) sendVerdict(key).sentence?.let(out::add)
        return out
    }

    fun conversationApps(key: ChatConvKey): List<ChatConversationApp> {
        val book = OrgPolicyBook.shared
        return serviceReaders(key).mapNotNull { reader ->
            if (reader.kind != ChatMemberKind.app) return@mapNotNull null
            val policy = book.inForce(reader.org).policy ?: return@mapNotNull null
            val app = policy.app(reader.principal) ?: return@mapNotNull null
            ChatConversationApp(
                principal = reader.principal,
                org = reader.org,
                orgLabel = policy.label,
                app = app,
                linked = reader.linked,
            )
        }
    }

    fun sendVerdict(key: ChatConvKey, state: ChatLogState? = logState(key)): ChatSendVerdict {
        val book = OrgPolicyBook.shared
        val input = ChatServiceGate.Input().apply {
            isDM = key.scope == ChatConvKey.Scope.dm
            readers = serviceReaders(key)
            own = book.own
            policies = book.inForceByOrg()
            setting = ChatServiceGate.setting(managed)
            archiveMembers = state?.archives?.keys?.toSet().orEmpty()
        }
        val archive = input.own?.archive
        if (archive != null) {
            // Records whether a bundle is known for our own archive device.
            input.ownArchiveBundle = bundle(archive.principal, archive.device) != null
            input.ownArchiveExpired = expiredDevices.contains(archive.device)
        }
        return ChatServiceGate.verdict(input)
    }

    /**
     * Adds the own org's archive to the conversation while its policy is in force and covers us,
     * or else removes a stored archive member whose policy covers no person here, or whose org
     * has pinned a newer policy without an archive. Each (cid, head seq, op, principal) is tried
     * only once; failures are logged, not thrown.
     */
    suspend fun keepArchiveCurrent(channel: ChatChannel, cid: String, state: ChatLogState) {
        // Bridgeable channels, and logs where we are not a member, are never changed here.
        if (channel.bridgeable || !state.members.contains(me)) return
        val book = OrgPolicyBook.shared
        val own = book.own
        val archive = own?.archive
        val planned: Triple<String, String, ByteArray?>? = if (
            own != null && !own.expired(Instant.now()) &&
            own.covers(me) && archive != null &&
            !state.members.contains(archive.principal)
        ) {
            Triple("archive", archive.principal, own.hash)
        } else {
            val people = state.members.filter { ChatMemberKind.of(it) == ChatMemberKind.person }
            state.archives.entries
                .sortedBy { it.key }
                .firstNotNullOfOrNull { (principal, hash) ->
                    val pinned = book.policy(hash) ?: return@firstNotNullOfOrNull null
                    // While the pinned policy still covers a person here, the archive is removed
                    // only if its org has pinned a higher seq without an archive, and that newer
                    // hash is cited.
                    val newest = if (people.any { pinned.covers(it) }) {
                        val now = book.pinned(pinned.org)
                        if (now == null || now.seq <= pinned.seq || now.archive != null) {
                            return@firstNotNullOfOrNull null
                        }
                        now.hash
                    } else {
                        // No person is covered any more, so the stored policy hash is cited as it
                        // is.
                        hash
                    }
                    Triple("unarchive", principal, newest)
                }
        }
        val (op, principal, policyHash) = planned ?: return
        // Returns when the own policy has no hash.
        if (policyHash == null || op.isEmpty()) return
        // One try per conversation, head seq, op and principal. Once the log head moves, a new try
        // is allowed.
        val key = "$cid|${state.head.seq}|$op|$principal"
        // The key is recorded before the relay lookup and signing. A missing relay, failed
        // signature or failed post is not retried until the head changes.
        if (!archiveTries.add(key)) return
        val (client, session) = relayOrNull() ?: return
        // Keeps entry timestamps from going below the log's last timestamp when the local clock
        // lags.
        val chainNow = maxOf(nowMs, state.lastTS)
        val entry = ChatLogEntry(
            seq = state.head.seq + 1,
            op = op,
            by = me,
            byDevice = myDevice,
            who = listOf(principal),
            ts = chainNow,
            prev = state.head.hash,
            policy = policyHash,
        )
        val sig = runCatching { sign(entry.signedBytes(cid)) }.getOrNull() ?: return
        // The signature covers signedBytes of the unsigned entry, so the signed entry is rebuilt
        // with the same fields plus sig.
        val signed = ChatLogEntry(
            seq = entry.seq,
            op = op,
            by = me,
            byDevice = myDevice,
            who = listOf(principal),
            ts = chainNow,
            prev = entry.prev,
            sig = sig,
            policy = policyHash,
        )
        try {
            client.post(
                "/v1/chat/log",
                mapOf(
                    "session" to session,
                    "cid" to cid,
                    "entry" to signed.dict,
                ),
            )
            log("chat-e2ee: wrote $op for $principal")
        } catch (e: Exception) {
            // Cancellation is rethrown so the calling coroutine still stops; other errors are only
            // logged.
            if (e is CancellationException) throw e
            log("chat-e2ee: $op not written: ${e.localizedDescription}")
        }
    }

    /** Posts a link, unlink or remove entry for an app member to the conversation's log. */
    @Throws(MeetError.Message::class)
    suspend fun postAppEntry(channel: ChatChannel, op: String, app: String) {
        // op must be one of the three entry kinds and the member must be an app.
        if (!listOf("link_app", "unlink_app", "remove").contains(op) || ChatMemberKind.of(app) != ChatMemberKind.app) {
            throw MeetError.Message("That is not an app.")
        }
        prepare(channel)
        val entry = logEntry(channel, op, listOf(app))
            ?: throw MeetError.Message("Apps can be added only to end-to-end encrypted conversations here.")
        val (client, session) = relay()
        client.post("/v1/chat/log", mapOf("session" to session, "cid" to ChatE2EE.channelCid(channel.id), "entry" to entry))
    }
    fun openDocument(row: Map<String, Any?>, key: ChatConvKey): Opened {
        val r = row.toMutableMap()
        // A row without rts takes its ts.
        if (r["rts"] == null) r["rts"] = r["ts"]
        val mid = (r["id"] as? String) ?: ""
        val o = open(r, key, (r["from"] as? String) ?: "", mid, false, "", "", false)
        // Opening settles any waiting entry with the same mid.
        waiting = waiting - mid
        return o
    }
    /** Whether the key is for a cert minted after sign-in. */
    fun addedBySSO(b: ChatBundle): Boolean {
        val cert = CertChain.certificate(b.cert) ?: return false
        // A certificate that cannot be read or parsed counts as not added by sign-in.
        return runCatching { CertInfo(cert) }.getOrNull()?.viaSSO ?: false
    }
    /** Runs the queued own-device checks (or at least every six hours) and raises an account notice for a hidden device. */
    suspend fun checkOwnDevices() {
        /**
         * 21_600_000 ms is six hours; once that has passed, own bundles reload even with an empty
         * queue.
         */
        val due = Instant.now().toEpochMilli() - ownDevicesCheckedAt.toEpochMilli() > 21_600_000L
        if (!ready || (!due && ownCheckQueue.isEmpty())) return
        val q = ownCheckQueue.toList()
        /**
         * The queue is taken and cleared before any suspending call, so checks queued meanwhile go
         * to the next pass instead of this one.
         */
        ownCheckQueue = mutableListOf()
        /**
         * The time is stamped before the fetch, so a failed fetch waits for six hours or a newly
         * queued check before running again.
         */
        ownDevicesCheckedAt = Instant.now()
        loadBundles(listOf(me), true)
        if (q.isEmpty()) return
        val caCert = caCertificate ?: return
        val (client, session) = relayOrNull() ?: return
        @Suppress("UNCHECKED_CAST")
        val resp = runCatching {
            client.get("/v1/chat/devices", mapOf("session" to session, "p" to me)) as Map<String, Any?>
        }.getOrElse { return }
        /**
         * Either response key is accepted; a reply with neither gives no devices.
         */
        val rows = (resp["devices"] as? List<Any?>) ?: (resp["bundles"] as? List<Any?>) ?: emptyList()
        val devices = rows.mapNotNull { ChatBundle.from(it) }.filter { it.principal == me }
        for (item in q) {
            // A null result from hidden skips that queued item.
            for (ref in ChatOwnDevices.hidden(item.members, item.base, devices.map { it.ref }) ?: continue) {
                val bundle = devices.firstOrNull { it.device == ref.device }
                val verified = bundle?.verify(Instant.now(), caCert, intermediates)
                // A notice is raised only when the hidden device has no bundle or its bundle fails
                // verification against the CA.
                if (verified == null) raise("account",
                    "A device of yours that this device cannot see is receiving your messages. Check your devices.")
            }
        }
    }
    /** Own-account banners; no message text, only a pointer to action. */
    val accountNotices: List<String> get() = banners["account"] ?: emptyList()
    fun dismissAccountNotice(s: String) = clear("account", s)
    val aiCid: String? get() { val r = runCatching { ChatE2EE.aiCid(me) }; return r.getOrNull() }
    val aiPolicies: List<OrgPolicy> get() = OrgPolicyBook.shared.dmPolicies(me, me)
    val aiHistoryHome: ChatAIHistoryRules.Home
        get() = ChatAIHistoryRules.home(aiPolicies.map { it.hashHex }, relayAIHistory, helloPolicyHashes)
    /** Whether the AI queue holds 500 or more records. */
    val aiQueueFull: Boolean get() = (st.aiQueue ?: emptyList()).size >= 500
    /** Whether the wrap's members match this account's devices under its pinned policies; a mismatch queues an own-device check. */
    private fun aiMembersMatch(w: ChatWrap): Boolean {
        val devices = (bundles[me] ?: emptyList()).map { it.ref }
        val pols = (w.pols ?: emptyList()).mapNotNull { OrgPolicyBook.shared.policy(it) }
        // An unresolved pinned policy or any head other than none fails the match without queueing
        // a check.
        if (pols.size != (w.pols ?: emptyList()).size || w.head != ChatE2EE.Head.none) return false
        // Members may match either the current devices or the devices as of the wrap.
        if (listOf(devices, asOf(devices, w))
                .any { ChatDMSet.membersOK(w.members, it, me, me, pols) { OrgPolicyBook.shared.pinned(it) } }) return true
        // The check's base also holds the archive devices of the wrap's policies.
        ownCheckQueue.add(OwnCheck("account", w.members, devices + ChatDMSet.archiveDevices(ChatDMSet.policies(me, me, pols))))
        return false
    }
    /** Keeps an ai_history record on this device and, unless the home is this device, queues it for the relay; returns its mid, or "" when dropped. */
    suspend fun writeAIRecord(payload: CJSON): String {
        val cid = aiCid ?: return ""
        if (!ChatAIRecord.check(payload)) {
            // A record that fails the check is dropped and reported.
            postAIAudit(mapOf("event" to CJSON.str("ai_history_dropped"), "reason" to CJSON.str("invalid")))
            return ""
        }
        val mid = ChatE2EE.newMid()
        keepLocal(cid, mid, ChatKind.ai, "", payload)
        // The record is kept locally first, and flushAIQueue runs even when this record was not
        // queued.
        if (aiHistoryHome != ChatAIHistoryRules.Home.device) enqueueAI(ChatAIQueued(mid, ChatKind.ai, "", payload.encoded(), nowS()))
        flushAIQueue()
        return mid
    }

    /**
     * Removes one of my own AI records locally and, when AI history is kept on
     * the relay, queues a signed delete for it.
     */
    suspend fun deleteAIRecord(mid: String) {
        val aiCid = this.aiCid ?: return
        val record = st.items[mid] ?: return
        // Only my own AI records in the AI conversation can be deleted.
        if (record.cid == aiCid && record.kind == ChatKind.ai && record.from == me) {
            erase(mid)
            // When history lives on the device, the local erase is the whole delete.
            if (aiHistoryHome == ChatAIHistoryRules.Home.device) return
            enqueueAI(
                ChatAIQueued(
                    ChatE2EE.newMid(), ChatKind.delete, mid,
                    CJSON.obj("n" to CJSON.int(1)).encoded(), nowS()
                )
            )
            flushAIQueue()
        }
    }

    private fun keepLocal(cid: String, mid: String, kind: ChatKind, ref: String, payload: CJSON) {
        st.items = st.items + (mid to ChatPlainRecord(
            cid, mid, me, myDevice, kind, ref, nowMs, 0L, 0L, payload.encoded(),
            ChatE2EEMark.verified, nowS()
        ))
        save()
    }

    private fun enqueueAI(q: ChatAIQueued) {
        val aiQueue = st.aiQueue ?: emptyList()
        // Bounded queue: once 500 records are pending, new ones are not kept.
        if (aiQueue.size >= 500) return
        st.aiQueue = aiQueue + q
        save()
    }

    /**
     * Uploads queued AI-history records to the relay in order. Undecodable
     * entries are dropped; the first failed upload stops the flush and leaves
     * the rest queued.
     */
    suspend fun flushAIQueue() {
        if (!ready || aiHistoryHome != ChatAIHistoryRules.Home.relay) return
        val aiCid = this.aiCid ?: return
        while (true) {
            val q = st.aiQueue?.firstOrNull() ?: return
            val payload = runCatching { CJSON.decodeCanonical(q.payload) }.getOrNull()
            if (payload == null) {
                // This drop is not saved here; it persists with the next save() call.
                st.aiQueue = st.aiQueue?.drop(1)
                continue
            }
            try {
                val (client, session) = relay()
                val sealed = sealAI(aiCid, q.kind, payload, q.ref, q.mid)
                // A delete names its target record by q.ref and carries its own new mid as the
                // event id.
                if (q.kind == ChatKind.delete) {
                    client.post(
                        "/v1/ai/history/delete",
                        mapOf(
                            "session" to session,
                            "id" to q.ref,
                            "event" to sealed.mid,
                            "enc" to sealed.enc
                        )
                    )
                } else {
                    client.post(
                        "/v1/ai/history",
                        mapOf("session" to session, "id" to sealed.mid, "enc" to sealed.enc)
                    )
                }
                // Dequeue only after the post succeeds, so a failed record is retried first on the
                // next flush and order is kept.
                st.aiQueue = st.aiQueue?.drop(1)
                save()
            } catch (e: Exception) {
                // Rethrow cancellation so a cancelled coroutine stops instead of being logged and
                // treated as a failed upload.
                if (e is CancellationException) throw e
                log("ai-history: not written yet: " + e.localizedDescription)
                return
            }
        }
    }

    /**
     * Seals an AI record for my own devices plus every archive device the AI
     * policies require; fails while an archive's bundle is still missing.
     */
    private suspend fun sealAI(cid: String, kind: ChatKind, payload: CJSON, ref: String, mid: String): Sealed {
        val policies = aiPolicies
        loadBundles(listOf(me) + policies.mapNotNull { it.archive?.principal })
        for (policy in policies) {
            val archive = policy.archive
            // Throwing here is caught by flushAIQueue, so the record stays at the head of the
            // queue until the archive's bundle can be loaded.
            if (archive != null && bundle(archive.principal, archive.device) == null) {
                throw MeetError.Message(ChatPC1Words.waitingArchive(policy.label))
            }
        }
        // distinct() keeps a device that is both mine and an archive from being sealed twice.
        val devices = ((bundles[me] ?: emptyList()).map { it.ref } + ChatDMSet.archiveDevices(policies)).distinct()
        val current = epoch(cid, devices, ChatE2EE.Head.none, 0L, false, ChatDMSet.pols(policies))
        return finishSeal(cid, current, kind, payload, ref, mid, "", "", false, ChatE2EE.Head.none)
    }

    data class CatchUpAsk(val id: String, val room: String, val stay: String, val host: String, val joiner: ChatBundle)

    suspend fun fetchAIHistory() {
        if (!ready || !relayAIHistory) {
            return
        }
        val aiCid = aiCid ?: return
        val (client, session) = relayOrNull() ?: return
        reopenAIWaiting()
        while (true) {
            val after = st.aiAfter ?: 0L
            val resp: Map<String, Any?>
            try {
                resp = client.get("/v1/ai/history", mapOf("session" to session, "after" to after.toString(), "limit" to "500")) as? Map<String, Any?> ?: return
            } catch (_: Throwable) {
                return
            }
            val msgs = resp["messages"] as? List<*>
            val rows = (msgs ?: listOf<Any?>()).mapNotNull { it as? Map<String, Any?> }
            // Bundles are loaded for every sender in the page, plus the local user, before any row
            // is opened.
            loadBundles((rows.mapNotNull { it["from"] as? String } + me).distinct())
            for (row in rows) {
                openAIRow(row, aiCid)
            }
            val maxRts = rows.mapNotNull { ChatWire.uint(it["rts"]) }.maxOrNull()
            val newAfter = maxRts ?: after
            // If the highest rts did not move past the cursor, the same page would be fetched
            // forever, so the loop stops.
            if (newAfter <= after) {
                return
            }
            // The cursor is saved after each page, so an interrupted fetch resumes after the last
            // rts it handled.
            st.aiAfter = newAfter
            save()
            // A page shorter than the 500 limit is the last one. A full page loops again from the
            // saved cursor.
            if (rows.size < 500) return
        }
    }

    fun reopenAIWaiting() {
        val aiCid = aiCid ?: return
        for ((_, row) in aiWaiting) {
            openAIRow(row, aiCid)
        }
    }

    private fun openAIRow(row: Map<String, Any?>, cid: String) {
        val mid = row["id"] as? String ?: return
        val from = row["from"] as? String ?: return
        openCid(row, cid, channelKey = null, isDM = false, waitKey = null, from = from, mid = mid, live = false, rowThread = "", rowReply = "", rowAlso = false)
        val events = row["events"] as? List<*>
        for (ev in events.orEmpty().mapNotNull { it as? Map<String, Any?> }) {
            val evID = ev["id"] as? String ?: continue
            val evFrom = ev["from"] as? String ?: continue
            val opened = openCid(ev, cid, channelKey = null, isDM = false, waitKey = null, from = evFrom, mid = evID, live = false, rowThread = "", rowReply = "", rowAlso = false)
            val rec = st.items[mid]
            val env = opened.env ?: continue
            // Only a verified delete event aimed at this row may erase it
            if (opened.mark != ChatE2EEMark.verified || env.k != ChatKind.delete || env.r != mid) continue
            // For a target not in st.items, the rule check falls back to kind ai and the row's own
            // sender.
            if (!ChatRev6Rules.aiAllowed(cid, evFrom, ChatKind.delete, rec?.kind ?: ChatKind.ai, rec?.from ?: from)) continue
            erase(mid)
        }
    }

    fun aiHistory(limit: Int = 100, before: String? = null, query: String = ""): List<ChatAIHistoryItem> {
        val aiCid = aiCid ?: return emptyList()
        val qry = query.trim()
        var cands = st.items.values.filter { it.cid == aiCid && it.kind == ChatKind.ai && it.verdict == ChatE2EEMark.verified && it.from == me }.sortedByDescending { it.s }
        if (before != null) {
            val idx = cands.indexOfFirst { it.mid == before }
            // An unknown before id leaves the list unchanged, starting from the newest item.
            if (idx >= 0) cands = cands.drop(idx + 1)
        }
        val out = mutableListOf<ChatAIHistoryItem>()
        for (r in cands) {
            val obj = runCatching { CJSON.decodeCanonical(r.payload) }.getOrNull() ?: continue
            // s is in milliseconds. For example, 1500 becomes 1.5 seconds.
            val item = ChatAIHistoryItem(r.mid, r.s / 1000.0, obj)
            // A blank query matches everything. Otherwise the text is matched case-insensitively
            // against question and answer joined by a newline.
            if (qry.isNotEmpty() && !(item.question + "\n" + item.answer).contains(qry, ignoreCase = true)) continue
            out.add(item)
            if (out.size >= limit) break
        }
        return out
    }

    suspend fun postAIAudit(fields: Map<String, CJSON>) {
        val (client, session) = relayOrNull() ?: return
        val body = linkedMapOf<String, Any?>()
        body["v"] = 1
        body["rid"] = ChatE2EE.newMid()
        body["ts"] = nowMs
        body["session"] = session
        // Caller fields are written last, so they can replace v, rid, ts or session.
        for ((k, v) in fields) {
            body[k] = ChatStore.plain(v)
        }
        try {
            client.post("/v1/ai/audit", body)
        } catch (_: Throwable) {
            // Audit posting is best-effort; failures are ignored
        }
    }

    data class LocalHit(
        val cid: String, val mid: String, val from: String, val ts: Double, val excerpt: String
    )
}
