package com.selbelor.meet.chate2ee

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.selbelor.meet.call.ChatGuestBundle
import com.selbelor.meet.call.E2EECrypto
import com.selbelor.meet.call.WebAccess
import com.selbelor.meet.call.isGuest
import com.selbelor.meet.chat.ChatDataInit
import com.selbelor.meet.chat.ChatHooks
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.crypto.PEM
import com.selbelor.meet.crypto.SecIdentity
import java.security.cert.X509Certificate
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatE2EEService private constructor() {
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
    }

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
    private var waitingRefetched: Boolean = false

    var conversationForRoom: ((String) -> ChatConvKey?)? = null
    var membersOf: ((ChatConvKey) -> Set<String>)? = null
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
    private val labels: HashMap<String, String> = hashMapOf()
    private val bundlesAt: HashMap<String, Instant> = hashMapOf()
    private val firstCreated: HashMap<ChatE2EE.DeviceRef, Long> = hashMapOf()
    /** Verified GIK per guest principal. */
    private val guestGIK: HashMap<String, ByteArray> = hashMapOf()
    var waiting: Map<String, Pair<ChatConvKey, Map<String, Any?>>> = mapOf()
        private set
    private val logs: HashMap<String, ChatLogState> = hashMapOf()
    private val membersDeferred: HashMap<String, List<Pair<ChatWrap, Instant>>> = hashMapOf()
    private val dmView: HashMap<String, Pair<Boolean, Double>> = hashMapOf()
    private val descriptors: HashMap<String, ChatFileDescriptor> = hashMapOf()
    private val expiredDevices: HashSet<String> = hashSetOf()
    private var ownCheckQueue: List<OwnCheck> = ArrayList()
    private var ownDevicesCheckedAt: Instant = Instant.EPOCH
    private val archiveTries: HashSet<String> = hashSetOf()

    private var catchUpBy: String = ""
    private var currentRoom: String = ""; private var currentStay: String = ""
    private var roomWaiting: Map<String, Map<String, Any?>> = emptyMap()
    private var aiWaiting: Map<String, Map<String, Any?>> = emptyMap()
    private var helloPolicyHashes: Set<String> = emptySet()

    /**
     * Idempotent once loaded. NotNow leaves st and storeLoaded untouched, so attach, ready and the
     * unlock broadcast each retry it.
     */
    fun loadStore(): Boolean {
        if (storeLoaded) return true
        when (val result = ChatSealedStore.load()) {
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
            if (!b.isGuest || b.principal != principal || b.serial != sr ||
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
}
