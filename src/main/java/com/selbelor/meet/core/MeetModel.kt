package com.selbelor.meet.core

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.selbelor.meet.AppCore
import com.selbelor.meet.call.E2EECRLStore
import com.selbelor.meet.chat.ChatHooks
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.OrgPolicyBook
import com.selbelor.meet.crypto.CSR
import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.CertInfo
import com.selbelor.meet.crypto.DeviceKey
import com.selbelor.meet.crypto.PEM
import com.selbelor.meet.crypto.Proof
import com.selbelor.meet.crypto.SecKey
import com.selbelor.meet.social.DeviceInviteFile
import java.io.File
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The app's model: who this phone is, and its session with the relay once it is someone.
 *
 * The sign-in side lives here: the stored identity is restored at construction; an invite (file,
 * code, or the code a password sign-in answers with) is enrolled through the relay with the
 * invite's seed identity until an administrator approves this phone's own certificate; the SSO
 * sign-in installs the certificate it brings back; and removing this phone forgets it all again.
 *
 * Once it is someone, the session: a hello opens it on the relay node [RelaySelector] picks
 * from the identity's [RelayDirectory] (failing over while nodes fail), the inbox long-poll
 * brings its live events, and each goes to the part that waits for it (presence and people,
 * call invites, admin approvals, new-device invites here; org policies to [OrgPolicyBook];
 * everything else to [eventHooks], where the chat store takes it and hands on docs and texts).
 * Relay endpoints used here: POST /v1/enroll, GET /v1/enroll/status, GET /v1/app/release,
 * POST /v1/hello, GET /v1/inbox, POST /v1/activity, POST /v1/presence, POST /v1/bye,
 * POST /v1/invite, POST /v1/invite/settle, GET /v1/admin/pending, POST /v1/admin/decide,
 * POST /v1/admin/invite, POST /v1/devices/invite, GET /v1/devices/invite/status,
 * POST /v1/phone/call, POST /v1/sms/send, GET /v1/sms/threads, GET /v1/sms/history,
 * POST /v1/sms/read.
 */
class MeetModel {
    /** signedOut: the welcome screen. waiting: an enrolment waits for approval, or was refused.
     *  ready: this phone has its identity. */
    enum class Phase { signedOut, waiting, ready }

    /** Where the model's diagnostic lines go; [AppCore.wire] points it at AppLog. */
    var log: (String) -> Unit = {}

    private val _phase = MutableStateFlow(Phase.signedOut)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    private val _identity = MutableStateFlow<IdentityRecord?>(null)
    val identity: StateFlow<IdentityRecord?> = _identity.asStateFlow()

    /** The enrolment in progress: its check code, its state ([pending] or [refused]) and reason. */
    private val _enrollment = MutableStateFlow<EnrollmentRecord?>(null)
    val enrollment: StateFlow<EnrollmentRecord?> = _enrollment.asStateFlow()

    /** The waiting screen's words for [enrollment]: who approves this phone, and how it goes on. */
    val waitingTitle: String
        get() = _enrollment.value?.let { PasswordSignIn.waitingTitle(it.signInApproval, it.issuer.orEmpty()) }.orEmpty()
    val waitingNote: String
        get() = _enrollment.value?.let { PasswordSignIn.waitingNote(it.signInApproval) }.orEmpty()

    /** The relay connection of the signed-in session and its session id; null and empty while
     *  no session is open. */
    @Volatile var client: RelayClient? = null
    @Volatile var session: String = ""

    /** Set while the relay refuses to serve this build ([UpdateRequiredCollector]). */
    val updateRequired = MutableStateFlow<UpdateRequired?>(null)

    /** A release newer than this build, from the update feed, until the user takes or drops it. */
    val updateAvailable = MutableStateFlow<AppRelease?>(null)

    // ── The session's state ─────────────────────────────────────────────────────────────

    /** The last hello answer (empty before the first); each hello also goes to [helloHooks]. */
    @Volatile var lastHello: Map<String, Any> = emptyMap()
        private set

    /** Who wants to hear each hello answer, by key (push, call, chat). */
    val helloHooks: MutableMap<String, (Map<String, Any>) -> Unit> = ConcurrentHashMap()

    /** Who takes the live events the model does not handle itself, by key: the chat store's
     *  ("chat", its handleEvent, which hands on docs and texts). */
    val eventHooks: MutableMap<String, suspend (Map<String, Any?>) -> Unit> = ConcurrentHashMap()

    /** The relay node the session is on; null while no session is open. */
    @Volatile var currentRelay: RelaySettings? = null
        private set

    /** The call room this phone is in ("" for none), told to the relay with the presence. */
    var currentRoom: String = ""
        set(value) {
            if (field == value) return
            field = value
            presence()
        }
    private var recordingInRoom = false

    /** off: no session; connecting; online; offline: the relay cannot be reached, still trying. */
    private val _presenceState = MutableStateFlow(off)
    val presenceState: StateFlow<String> = _presenceState.asStateFlow()

    /** Set once the relay could not be reached for [lostAskMs]: keep trying, or stop. */
    private val _connectionLost = MutableStateFlow(false)
    val connectionLost: StateFlow<Boolean> = _connectionLost.asStateFlow()

    /** The account's phone line and what it may do, from hello. */
    private val _phone = MutableStateFlow(PhoneHello())
    val phone: StateFlow<PhoneHello> = _phone.asStateFlow()

    /** The organization's people with their presence, and this account's devices among them. */
    private val _people = MutableStateFlow<List<Person>>(emptyList())
    val people: StateFlow<List<Person>> = _people.asStateFlow()
    private val _myDevices = MutableStateFlow<List<PersonDevice>>(emptyList())
    val myDevices: StateFlow<List<PersonDevice>> = _myDevices.asStateFlow()

    /** This person's presence as the relay last answered it ([SendActivityAction]). */
    internal val _myView = MutableStateFlow<PresenceView?>(null)

    /** Call invites waiting for an answer (their relay events), newest first. */
    private val _invites = MutableStateFlow<List<Map<String, Any?>>>(emptyList())
    val invites: StateFlow<List<Map<String, Any?>>> = _invites.asStateFlow()

    /** The invite ringing on this phone; [IncomingRingTimeout] ends the ring. */
    val incomingCall = MutableStateFlow<IncomingInvite?>(null)

    /** What the people this phone invited answered ("Ann declined."), until the call is left. */
    val callerNotices = MutableStateFlow<List<String>>(emptyList())

    /** Declines not yet taken by the relay; kept across launches and sent on each hello. */
    var queuedDeclines: List<QueuedDecline> = Store.load<List<QueuedDecline>>(declinesFile) ?: emptyList()
        set(value) {
            field = value
            Store.save(declinesFile, value)
        }

    /** Joins a call room (with its host, for a hub-hosted room); set by the call slice. */
    var onJoinRequest: ((String, Map<String, Any?>) -> Unit)? = null

    /** The incoming-call notifications. */
    val notifications: CallNotifications? get() = AppCore.shared.callNotifications

    /** Whether this account administers the organization, and what waits for its decision. */
    private val _isAdmin = MutableStateFlow(false)
    val isAdmin: StateFlow<Boolean> = _isAdmin.asStateFlow()
    private val _adminItems = MutableStateFlow<List<AdminItem>>(emptyList())
    val adminItems: StateFlow<List<AdminItem>> = _adminItems.asStateFlow()
    private val _adminNote = MutableStateFlow("")
    val adminNote: StateFlow<String> = _adminNote.asStateFlow()

    /** The invite an admin just made for a person, until its sheet is closed. */
    val personInvite = MutableStateFlow<PersonInvite?>(null)

    /** The invite just made for another device of mine, and those waiting for an admin. */
    val newDeviceInvite = MutableStateFlow<NewDeviceInvite?>(null)
    private val _pendingDeviceAdds = MutableStateFlow(Store.load<List<PendingDeviceAdd>>(deviceAddsFile) ?: emptyList())
    val pendingDeviceAdds: StateFlow<List<PendingDeviceAdd>> = _pendingDeviceAdds.asStateFlow()

    /** Main.immediate keeps state changes on the main thread; SupervisorJob keeps one failed
     *  launch from cancelling the others. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var waitTask: Job? = null
    private var started = false
    private var sessionTask: Job? = null
    /** When the relay was last lost (ms), null while it answers. */
    private var lostSince: Long? = null

    init {
        restore()
        // The SSO sign-in installs the identity it brings back into this model.
        SSOSignIn.shared.model = this
    }

    // ── Start ────────────────────────────────────────────────────────────────────────────

    /** The stored identity, usable only while the keychain still holds its certificate and key;
     *  else a stored enrolment; else signed out. */
    private fun restore() {
        try {
            val stored = Store.load<IdentityRecord>(identityFile)
            if (stored != null && stored.secIdentity != null) {
                _identity.value = stored
                _phase.value = Phase.ready
                return
            }
            Store.load<EnrollmentRecord>(enrollmentFile)?.let {
                _enrollment.value = it
                _phase.value = Phase.waiting
            }
        } catch (e: Exception) {
            log("restore: ${e.localizedDescription}")
        }
    }

    /** Runs once per process: relay refusals of this build reach [updateRequired], and a sign-in
     *  that was waiting when the process ended (an enrolment or an SSO sign-in) goes on waiting.
     *  Each call opens the session of a signed-in phone unless it is open. */
    fun start() {
        if (started) return connect()
        started = true
        val id = _identity.value
        log(if (id != null) "start: ${id.email} (${id.deviceLabel}) on ${id.relay.server}" else "start: ${_phase.value}")
        scope.launch { LucidUpdateRequired.events.collect(UpdateRequiredCollector<Unit>(this@MeetModel)) }
        SSOSignIn.shared.loadPending()
        if (id == null) SSOSignIn.shared.startPolling()
        _enrollment.value?.takeIf { it.state == pending }?.let { wait(it) }
        notifications?.install(this)
        connect()
    }

    /** Follows the process lifecycle: each time the app comes to the foreground, the update feed
     *  is read when a check is due, the session comes back and the relay hears this person is at
     *  the screen; in the background it hears they are away. */
    fun observeLifecycle() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                scope.launch { CheckVersionOnStart(this@MeetModel)(this) }
                if (started) connect()
                activity(true)
            }

            // Started under a dialog, the hello said "away"; the resume tells the relay she is back.
            override fun onResume(owner: LifecycleOwner) = activity(true)

            override fun onStop(owner: LifecycleOwner) {
                activity(false)
                // The notification cache is written on the way out, so background pushes name their senders.
                com.selbelor.meet.chat.ChatStore.current?.let { ChatHooks.notify?.didEnterBackground(it) }
                wentToBackground()
            }
        })
    }

    /** The app is in the background (or its last call there ended): unless a call is on, the
     *  session ends while the relay can push, which then brings invites and messages. */
    fun wentToBackground() {
        if (currentRoom.isNotEmpty() || AppCore.shared.callKitService?.inCall == true) return
        if (!PushRules.relayOffersPush(lastHello)) return
        log("session: ended in the background")
        endSession()
    }

    /** Reads the relay's update feed at most once every [versionCheckEvery] seconds, signed in
     *  only; a release newer than this build goes to [updateAvailable]. */
    suspend fun checkVersionIfDue() {
        val now = Instant.now().epochSecond.toDouble()
        if (now - (Defaults.standard.double(versionCheckedKey) ?: 0.0) < versionCheckEvery) return
        val id = _identity.value ?: return
        val own = client == null
        val c = client ?: clientFor(id) ?: return
        try {
            val answer = c.get("/v1/app/release", mapOf("platform" to "android"))
            Defaults.standard.set(versionCheckedKey, now)
            updateAvailable.value = AppRelease(answer)?.takeIf { it.isNewerThanInstalled }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("version: ${e.localizedDescription}")
        } finally {
            if (own) c.close()
        }
    }

    /** A relay client for [id]: its certificate and key from the keychain, trusting its CA. */
    private fun clientFor(id: IdentityRecord): RelayClient? {
        val key = id.secIdentity ?: return null
        val ca = id.caCertificate ?: return null
        return RelayClient(id.relay, key, ca, id.chainCertificates)
    }

    // ── Enrolment ────────────────────────────────────────────────────────────────────────

    /**
     * Joins with [invite]: stores its seed identity (sealed with [passphrase] in a v1 or v2
     * invite), makes this phone's key and certificate request, and asks the relay, as the seed,
     * to certify it. Returns once the relay holds the request: the phase is then waiting, with
     * the check code to read to the administrator, or ready when the relay signed at once.
     * [approval] and [issuer] come from a password sign-in (its approval mode and organization).
     */
    suspend fun enroll(invite: Invite, passphrase: String, label: String, approval: String? = null, issuer: String? = null) {
        startOver()
        val seed: X509Certificate
        val ca: X509Certificate
        val chain: List<X509Certificate>
        if (invite.needsPassphrase) {
            val (p12, cert, others) = Keychain.importP12(invite.p12, passphrase)
            ca = others.firstOrNull { it.subjectX500Principal == it.issuerX500Principal }
                ?: throw MeetError.Message(damaged)
            chain = others.filter { it !== ca }
            Keychain.addIdentity(p12)
            // An older invite may carry the identity itself rather than a seed: nothing to enrol.
            if (!CertInfo(cert).isSeed) {
                val chainPEM = CertChain.checkedChainPEM(cert, ca, chain.joinToString("") { CertChain.pem(it) })
                install(cert, CertChain.pem(ca), chainPEM, invite.relay, invite.directory?.decodeToString())
                return
            }
            seed = cert
        } else {
            Keychain.addSeed(invite.seedCert, invite.seedKey)
            seed = CertChain.certificate(invite.seedCert) ?: throw MeetError.Message(damaged)
            ca = CertChain.certificate(invite.ca) ?: throw MeetError.Message(damaged)
            chain = invite.chain.map { CertChain.certificate(it) ?: throw MeetError.Message(damaged) }
        }
        val seedIdentity = Keychain.identity(seed.encoded)
            ?: throw MeetError.Message("The invite's key could not be read.")
        ThisDevice.label = label
        val key = DeviceKey.make(DeviceKey.deviceTag)
        val csr = CSR.device(key, invite.name, invite.email, ThisDevice.id, ThisDevice.label)
        val record = EnrollmentRecord(
            name = invite.name, email = invite.email, relay = invite.relay, caPEM = CertChain.pem(ca),
            seedCertDER = seed.encoded, deviceID = ThisDevice.id, deviceLabel = ThisDevice.label,
            csrPEM = csr, state = pending, reason = "", since = Instant.now(),
            checkCode = InviteCode.checkCode(DeviceKey.spki(key)), issuer = issuer,
            seedChainPEM = chain.joinToString("") { CertChain.pem(it) }.ifEmpty { null },
            signInApproval = approval, directory = invite.directory?.decodeToString(),
        )
        // The seed signs the request, so the relay knows the invite's holder made it ("chain"),
        // and an administrator can approve it from a phone.
        val body = HashMap<String, Any>(Proof.chainFields(seedIdentity, "enroll", csr))
        body["csr_pem"] = csr
        body["label"] = ThisDevice.label
        body["origin"] = invite.origin
        val c = RelayClient(invite.relay, seedIdentity, ca, chain)
        val answer = try { c.post("/v1/enroll", body) } finally { c.close() }
        val asked = record.copy(issuer = answer.str("issuer") ?: issuer)
        log("enroll: ${asked.email} asked ${asked.relay.server}, check code ${asked.checkCode}")
        if (!settle(asked, answer)) {
            keep(asked)
            wait(asked)
        }
    }

    /** Signs in with a username and password: the organization answers with an invite code for
     *  this person, enrolled like any invite, with the organization's approval mode. */
    suspend fun signIn(organization: String, username: String, password: String, label: String) {
        val org = PasswordSignIn.org(organization)
        val answer = PasswordSignInClient.shared.signIn(org, username, password, label)
        PasswordSignIn.remember(org, PasswordSignIn.cleanUsername(username))
        enroll(Invite.parse(answer.code.encodeToByteArray()), "", label, answer.approval, answer.name)
    }

    /** Drops the enrolment in progress ("Start over"): its wait, this phone's new key and the
     *  invite's seed. */
    fun startOver() {
        waitTask?.cancel()
        waitTask = null
        val record = _enrollment.value ?: return
        DeviceKey.delete(DeviceKey.deviceTag)
        Keychain.remove(record.seedCertDER)
        Store.save<EnrollmentRecord>(enrollmentFile, null)
        _enrollment.value = null
        if (_phase.value == Phase.waiting) _phase.value = Phase.signedOut
    }

    private fun keep(record: EnrollmentRecord) {
        Store.save(enrollmentFile, record)
        _enrollment.value = record
        _phase.value = Phase.waiting
    }

    /** Applies the relay's word on [record]: a signed certificate becomes the identity, a refusal
     *  stays for the waiting screen with its reason. False while the request still waits. */
    private fun settle(record: EnrollmentRecord, answer: Map<String, Any>): Boolean = when (answer.str("state")) {
        "signed" -> {
            installEnrolled(record, answer.str("cert_pem") ?: "", answer.str("chain_pem"))
            true
        }
        refused -> {
            val reason = trimSpaces(answer.str("reason") ?: "").ifEmpty { refusedWords }
            keep(record.copy(state = refused, reason = reason))
            log("enroll: refused: $reason")
            true
        }
        else -> false
    }

    /** Waits for the administrator's decision; the relay holds each status request open until
     *  it is made or [statusWait] seconds pass. */
    private fun wait(record: EnrollmentRecord) {
        waitTask?.cancel()
        waitTask = scope.launch {
            val seed = Keychain.identity(record.seedCertDER)
            val ca = CertChain.certificate(record.caPEM)
            if (seed == null || ca == null) {
                keep(record.copy(state = refused, reason = keyMissing))
                return@launch
            }
            val c = RelayClient(record.relay, seed, ca, CertChain.certificates(record.seedChainPEM.orEmpty()))
            val query = mapOf(
                "csr_sha256" to Proof.sha256Hex(PEM.decodeAll(record.csrPEM, "CERTIFICATE REQUEST").first()),
                "wait" to statusWait.toString(),
            )
            try {
                while (isActive) {
                    val answer = try {
                        c.get("/v1/enroll/status", query, RelayClient.pollTimeout)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: MeetError) {
                        // The relay no longer knows the request: it expired or the invite is gone.
                        if (e.status == 404 || e.status == 410) {
                            keep(record.copy(state = refused, reason = expired))
                            break
                        }
                        log("enroll: ${e.localizedDescription}")
                        delay(retryMs)
                        continue
                    } catch (e: Exception) {
                        log("enroll: ${e.localizedDescription}")
                        delay(retryMs)
                        continue
                    }
                    val done = try {
                        settle(record, answer)
                    } catch (e: MeetError) {
                        keep(record.copy(state = refused, reason = e.localizedDescription))
                        true
                    }
                    if (done) break
                }
            } finally {
                c.close()
            }
        }
    }

    /** Installs the certificate the relay signed for [record], once it is for this phone's key and
     *  from the invite's CA; the seed has served its one enrolment. */
    private fun installEnrolled(record: EnrollmentRecord, certPEM: String, chainPEM: String?) {
        val cert = CertChain.certificate(certPEM) ?: throw MeetError.Message("The relay's answer is not a certificate.")
        val key = DeviceKey.load(DeviceKey.deviceTag) ?: throw MeetError.Message(keyMissing)
        val ca = CertChain.certificate(record.caPEM) ?: throw MeetError.Message(damaged)
        if (!CertInfo(cert).spki.contentEquals(DeviceKey.spki(key))) throw MeetError.Message(SSOAnswer.notOurKey)
        install(cert, record.caPEM, CertChain.checkedChainPEM(cert, ca, chainPEM), record.relay, record.directory)
        Keychain.remove(record.seedCertDER)
    }

    /** Installs the certificate the SSO sign-in brought back for this phone's key. */
    fun installSSOIdentity(cert: X509Certificate, root: X509Certificate, chainPEM: String?, relay: RelaySettings, email: String) =
        install(cert, CertChain.pem(root), chainPEM, relay, null, email)

    /** Makes [cert] (whose key is already in the keychain) this phone's identity and stores it. */
    private fun install(cert: X509Certificate, caPEM: String, chainPEM: String?, relay: RelaySettings,
                        directory: String?, email: String? = null) {
        Keychain.addCertificate(cert)
        val info = CertInfo(cert)
        val record = IdentityRecord(
            name = info.commonName, email = email ?: info.email, deviceID = info.deviceID,
            deviceLabel = info.deviceLabel, relay = relay, caPEM = caPEM, certDER = cert.encoded,
            legacy = info.isLegacy, chainPEM = chainPEM, directory = directory,
        )
        Store.save(identityFile, record)
        Store.save<EnrollmentRecord>(enrollmentFile, null)
        _enrollment.value = null
        _identity.value = record
        _phase.value = Phase.ready
        log("identity: ${record.email} (${record.deviceLabel.ifEmpty { record.deviceID }}) on ${relay.server}")
        if (started) connect()
    }

    // ── The session ──────────────────────────────────────────────────────────────────────

    /** Opens the session unless one runs: signed in only. */
    private fun connect() {
        if (sessionTask?.isActive == true || _identity.value == null) return
        _presenceState.value = connecting
        sessionTask = scope.launch { session() }
    }

    /** "Reconnect": the session starts over at once, without waiting out its pause. */
    fun reconnect() {
        sessionTask?.cancel()
        sessionTask = null
        _connectionLost.value = false
        lostSince = null
        connect()
    }

    /** "Keep trying": the question comes back after another [lostAskMs] without the relay. */
    fun keepTrying() {
        _connectionLost.value = false
        lostSince = System.currentTimeMillis()
    }

    /** "Stop": no more tries until Reconnect or the app comes to the foreground again. */
    fun stopTrying() {
        _connectionLost.value = false
        endSession()
    }

    /** Reaches the relay at [address] (blank: its server name) from now on; throws, changing
     *  nothing, when the relay does not answer there. */
    suspend fun useAddress(address: String) {
        val id = _identity.value ?: return
        val relay = id.relay.copy(address = address)
        val key = id.secIdentity ?: throw MeetError.Message(keyMissing)
        val ca = id.caCertificate ?: throw MeetError.Message(damaged)
        val c = RelayClient(relay, key, ca, id.chainCertificates)
        try { c.get("/v1/app/release", mapOf("platform" to "android")) } finally { c.close() }
        keepIdentity(id.copy(relay = relay))
        log("relay: address ${address.ifEmpty { relay.server }}")
        reconnect()
    }

    /** Ends the session: its loop stops, the relay hears bye, and the client closes after a
     *  grace for calls still on it. */
    private fun endSession() {
        sessionTask?.cancel()
        sessionTask = null
        val c = client
        val s = session
        client = null
        session = ""
        currentRelay = null
        _presenceState.value = off
        if (c != null) scope.launch {
            if (s.isNotEmpty()) StopPresenceAction(c, s)(this)
            PresenceCloseAction(c)(this)
        }
    }

    /** Hello, then the inbox until it fails; a failed node cools down and the next is tried,
     *  pausing longer each time. A relay that forgot the session gets a new hello at once,
     *  resuming the old one; a relay that refuses this build ends the session. */
    private suspend fun session() {
        var resume = ""
        var pause = retryMs / 3
        while (true) {
            val id = _identity.value ?: return
            val key = id.secIdentity
            val ca = id.caCertificate
            if (key == null || ca == null) {
                log("session: $keyMissing")
                _presenceState.value = off
                return
            }
            val nodes = id.relayNodes()
            val node = RelaySelector.shared.pick(nodes)
            val c = client?.takeIf { it.relay == node.relay } ?: RelayClient(node.relay, key, ca, id.chainCertificates)
            var opened = false
            try {
                hello(c, node, resume)
                opened = true
                resume = session
                pause = retryMs / 3
                inbox(c, session)
            } catch (e: CancellationException) {
                throw e
            } catch (e: MeetError.UpdateRequiredError) {
                log("session: ${e.message}")
                if (c !== client) c.close()
                session = ""
                _presenceState.value = off
                return
            } catch (e: Exception) {
                log("session: ${node.server}: ${e.localizedDescription}")
                if (c !== client) c.close()
                session = ""
                if (opened && e is MeetError && (e.status == 404 || e.status == 410)) continue
                RelaySelector.shared.failed(node, e)
                lost()
                delay(RelaySelector.shared.retryIn(nodes) ?: pause)
                pause = min(pause * 2, maxPauseMs)
            }
        }
    }

    /** Opens a session on [c]: what the hello answers becomes the model's state, and goes to the
     *  hooks; queued declines go out, and the approvals and device invites are looked at. */
    private suspend fun hello(c: RelayClient, node: RelayNode, resume: String) {
        val id = _identity.value ?: return
        val body = mapOf(
            "device" to ThisDevice.id, "label" to id.deviceLabel, "client" to ThisDevice.client,
            "caps" to PhoneHello.caps, "active" to (PresenceActivity.active(ProcessPhaseReference(Companion)()) ?: false),
            "room" to currentRoom, "recording" to recordingInRoom,
        )
        val answer = c.post("/v1/hello", CopyDetectionBody.hello(body, resume))
        val s = answer.str("session")?.takeIf { it.isNotEmpty() } ?: throw MeetError.Message("The relay opened no session.")
        RelaySelector.shared.answered(node)
        val old = client
        client = c
        session = s
        currentRelay = c.relay
        if (old != null && old !== c) scope.launch { PresenceCloseAction(old)(this) }
        lastHello = answer
        _phone.value = PhoneHello.from(answer)
        _isAdmin.value = answer.bool("admin") == true
        takePeople(answer.dicts("people").orEmpty().mapNotNull(::person))
        answer.dict("view")?.let(PresenceView::from)?.let { _myView.value = it }
        answer.dicts("invites")?.let { _invites.value = it.sortedWith(SpecialTsComparator<Unit>()) }
        answer["directory"]?.let(::takeDirectory)
        lostSince = null
        _connectionLost.value = false
        _presenceState.value = online
        log("session: hello on ${c.relay.server}")
        // A hello sent before the activity resumed said "not at the screen": the relay hears she is now.
        if (body["active"] != true && processPhase() == ScenePhase.active) activity(true)
        for ((name, hook) in helloHooks) {
            try { hook(answer) } catch (e: Exception) { log("hello $name: ${e.localizedDescription}") }
        }
        for (d in queuedDeclines) scope.launch { SendQueuedDeclineAction(c, s, d, this@MeetModel)(this) }
        if (_isAdmin.value) scope.launch { loadAdminPending() }
        if (_pendingDeviceAdds.value.isNotEmpty()) scope.launch { checkDeviceAdds() }
    }

    /** Long-polls the session's events until a request fails; each event is acknowledged by the
     *  next request's `after`. */
    private suspend fun inbox(c: RelayClient, s: String) {
        var after = 0
        while (true) {
            val answer = c.get("/v1/inbox", mapOf("session" to s, "after" to "$after", "wait" to "$statusWait"), RelayClient.pollTimeout)
            for (e in answer.dicts("events").orEmpty()) {
                after = maxOf(after, e.int_("seq") ?: after)
                try {
                    event(e)
                } catch (x: CancellationException) {
                    throw x
                } catch (x: Exception) {
                    log("event ${e.str("type")}: ${x.localizedDescription}")
                }
            }
        }
    }

    /** One live event, to the part that waits for it. */
    private suspend fun event(e: Map<String, Any?>) {
        when (e.str("type")) {
            "presence" -> e.dict("person")?.let(::person)?.let { p -> takePeople(_people.value.filter { it.principal != p.principal } + p) }
            "invite" -> invited(e)
            "invite_settled" -> inviteSettled(e)
            "admin" -> loadAdminPending()
            "device_invite" -> checkDeviceAdds()
            "org_policy" -> OrgPolicyBook.shared.handleEvent(e)
            else -> for (hook in eventHooks.values) hook(e)
        }
    }

    /** The relay is out of reach: after [lostAskMs] of that, the user is asked what to do. */
    private fun lost() {
        _presenceState.value = offline
        val now = System.currentTimeMillis()
        val since = lostSince ?: now.also { lostSince = it }
        if (now - since >= lostAskMs) _connectionLost.value = true
    }

    /** A newer relay directory from hello: checked against the CA and kept with the identity. */
    private fun takeDirectory(wire: Any) {
        val id = _identity.value ?: return
        val root = id.caCertificate ?: return
        try {
            val d = RelayDirectory.accept(id.relayDirectory, JSONSerialization.data(wire), root, Instant.now().epochSecond) ?: return
            keepIdentity(id.copy(directory = d.wire))
            log("relay: directory ${d.cluster} v${d.version}, ${d.nodes.size} nodes")
        } catch (e: Exception) {
            log("relay: directory refused: ${e.localizedDescription}")
        }
    }

    private fun keepIdentity(record: IdentityRecord) {
        Store.save(identityFile, record)
        _identity.value = record
    }

    private fun person(d: Map<String, Any?>): Person? {
        val principal = d.str("principal") ?: return null
        return Person(
            principal, d.str("name") ?: principal, d.bool("online") == true, d.str("room") ?: "",
            d.dicts("devices").orEmpty().mapNotNull { x -> x.str("device")?.let { PersonDevice(it, x.str("label") ?: "", x.str("room") ?: "") } },
            d.double_("last_seen") ?: 0.0, d.str("presence"), d.bool("mobile") == true, d.dict("view")?.let(PresenceView::from),
        )
    }

    private fun takePeople(list: List<Person>) {
        _people.value = list.sortedBy { it.name.lowercase() }
        val me = _identity.value?.email
        _myDevices.value = list.firstOrNull { it.principal == me }?.devices.orEmpty()
    }

    // ── Presence ─────────────────────────────────────────────────────────────────────────

    /** Tells the relay whether this person is at the screen; a report made in the background
     *  holds the process until it is sent. */
    private fun activity(active: Boolean) {
        val c = client ?: return
        val s = session.ifEmpty { return }
        PresenceActivity.send(active, scope, { name -> AppCore.shared.notifyBackgroundTask?.begin(name) ?: {} }) {
            SendActivityAction(c, s, active, this)()
        }
    }

    /** The in-room recorder started or stopped recording a meeting in this room. */
    fun setRecordingInRoom(on: Boolean) {
        if (recordingInRoom == on) return
        recordingInRoom = on
        presence()
    }

    /** Tells the relay the room this phone is in and whether it records a meeting there. */
    private fun presence() {
        val c = client ?: return
        val s = session.ifEmpty { return }
        val body = mapOf("session" to s, "room" to currentRoom, "recording" to recordingInRoom)
        scope.launch {
            try {
                c.post("/v1/presence", body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("presence: ${e.localizedDescription}")
            }
        }
    }

    /** The open session's client and id; throws while there is none. */
    private fun live(): Pair<RelayClient, String> {
        val c = client
        val s = session
        if (c == null || s.isEmpty()) throw MeetError.Message(ConnectionWords.notConnected)
        return c to s
    }

    // ── Invites and incoming calls ───────────────────────────────────────────────────────

    /** Invites [principals] into [room] (a new room when empty; [host] for a hub-hosted one).
     *  The room to join comes back, unless this phone is already in it. */
    suspend fun invite(principals: List<String>, room: String, host: Map<String, Any?>): Pair<String, Map<String, Any?>>? {
        val (c, s) = live()
        val body = HashMap<String, Any?>(mapOf("session" to s, "to" to principals, "room" to room))
        if (host.isNotEmpty()) body["host"] = host
        val answer = c.post("/v1/invite", body)
        val joined = answer.str("room") ?: room
        log("invite: ${principals.size} to $joined")
        return if (joined == currentRoom) null else joined to host
    }

    /** An invite arrived: it waits in [invites], and rings through the system when that owns
     *  calls, else here for [ringMs] with its notification. */
    private fun invited(e: Map<String, Any?>) {
        val id = e.str("id") ?: return
        val room = e.str("room") ?: return
        if (_invites.value.any { it.str("id") == id }) return
        _invites.value = (_invites.value + e).sortedWith(SpecialTsComparator<Unit>())
        log("invite: id=$id from ${e.str("from")} to $room")
        if (room == currentRoom) return
        if (AppCore.shared.callKitService?.reportLive(e, _identity.value?.email.orEmpty()) == true) return
        ringHere(e)
    }

    /** Rings invite [e] here for [ringMs] with its notification: with no system calls, or when Telecom refused it. */
    fun ringHere(e: Map<String, Any?>) {
        val id = e.str("id") ?: return
        val room = e.str("room") ?: return
        val raw = HashMap<String, Any>()
        e.forEach { (k, v) -> if (v != null) raw[k] = v }
        val call = IncomingInvite(id, e.str("from") ?: "", e.str("from_name") ?: "", room,
            e.double_("ts") ?: (System.currentTimeMillis() / 1000.0), raw)
        incomingCall.value = call
        notifications?.post(call)
        scope.launch { IncomingRingTimeout(ringMs, this@MeetModel, id)(this) }
    }

    /** An invite was answered, here, on another device, or by someone this phone invited. */
    private fun inviteSettled(e: Map<String, Any?>) {
        val id = e.str("id") ?: return
        val how = e.str("how") ?: ""
        dropInvite(id)
        AppCore.shared.callKitService?.settled(id, how, e.str("device") ?: "", ThisDevice.id)
        val by = e.str("by") ?: return
        if (by != _identity.value?.email && how == "declined") {
            callerNotices.value = callerNotices.value + "${e.str("by_name")?.ifEmpty { null } ?: by} declined."
        }
    }

    private fun dropInvite(id: String) {
        _invites.value = _invites.value.filter { it.str("id") != id }
        if (incomingCall.value?.id == id) incomingCall.value = null
        notifications?.withdraw(id)
    }

    /** Joins [invite]'s room, telling the relay (and so the caller and my other devices). */
    fun acceptInvite(invite: Map<String, Any?>) {
        val id = invite.str("id") ?: return
        val room = invite.str("room") ?: return
        dropInvite(id)
        AppCore.shared.callKitService?.answerFromApp(id)
        settle(id, "answered")
        onJoinRequest?.invoke(room, invite.dict("host") ?: emptyMap())
    }

    /** Declines the invite [id]; the decline waits in [queuedDeclines] until the relay has it. With
     *  no session (a ring known from its push) one comes up for it, and goes once the relay has it. */
    fun declineInvite(id: String) {
        dropInvite(id)
        AppCore.shared.callKitService?.declineFromApp(id)
        queuedDeclines = queuedDeclines.filter { it.id != id } + QueuedDecline(id, System.currentTimeMillis() / 1000.0)
        val c = client
        val s = session
        if (c == null || s.isEmpty()) {
            scope.launch {
                val held = NotifyConnect.ensure()
                withTimeoutOrNull(answerWaitMs) { while (queuedDeclines.any { it.id == id }) delay(100) }
                NotifyConnect.release(held)
            }
            return
        }
        val decline = queuedDeclines.last()
        scope.launch { SendQueuedDeclineAction(c, s, decline, this@MeetModel)(this) }
    }

    fun answerIncoming() {
        incomingCall.value?.let { acceptInvite(it.raw) }
    }

    fun declineIncoming() {
        incomingCall.value?.let { declineInvite(it.id) }
    }

    /** Join tapped on an invite's notification, maybe before the session is up: the invite is
     *  taken once the session opens (within [answerWaitMs]), or its room is joined as it is. */
    suspend fun answerFromNotification(id: String, room: String) {
        start()
        withTimeoutOrNull(answerWaitMs) { _presenceState.first { it == online } }
        val known = _invites.value.firstOrNull { it.str("id") == id } ?: incomingCall.value?.takeIf { it.id == id }?.raw
        if (known != null) return acceptInvite(known)
        dropInvite(id)
        settle(id, "answered")
        onJoinRequest?.invoke(room, emptyMap())
    }

    private fun settle(id: String, how: String) {
        val c = client ?: return
        val s = session.ifEmpty { return }
        scope.launch {
            try {
                c.post("/v1/invite/settle", mapOf("session" to s, "id" to id, "how" to how))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("invite: $how id=$id: ${e.localizedDescription}")
            }
        }
    }

    // ── Admin ────────────────────────────────────────────────────────────────────────────

    /** Reads what waits for an administrator's decision, newest first. */
    suspend fun loadAdminPending() {
        if (!_isAdmin.value) return
        val c = client ?: return
        try {
            _adminItems.value = c.get("/v1/admin/pending").dicts("items").orEmpty().map(AdminItem::from)
                .sortedWith(AdminItemComparator<Unit>())
            _adminNote.value = ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _adminNote.value = "The approvals could not be read: ${e.localizedDescription}"
        }
    }

    /** Approves or refuses [item] (with [reason], told to its person). */
    suspend fun decide(item: AdminItem, approve: Boolean, reason: String) {
        val (c, _) = live()
        c.post("/v1/admin/decide", mapOf("kind" to item.kind, "id" to item.itemID, "approve" to approve, "reason" to reason))
        log("admin: ${if (approve) "approved" else "refused"} ${item.id}")
        loadAdminPending()
    }

    /** An invite for a new person: a seed key made here, certified by the relay for [email], and
     *  written to an invite file with its code ([personInvite]). The key leaves with the file. */
    suspend fun makePersonInvite(name: String, email: String) {
        val (c, _) = live()
        val who = ThisDevice.clean(name)
        val mail = email.trim().lowercase()
        val tag = inviteKeyTag()
        val key = DeviceKey.makeExportable(tag)
        try {
            val answer = c.post("/v1/admin/invite", mapOf("csr_pem" to CSR.seed(key, who, mail), "name" to who, "email" to mail))
            val (file, code, expires) = writeInvite(who, mail, key, answer, who, "admin")
            personInvite.value = PersonInvite(who, mail, file, code, expires)
            log("admin: invite for $mail")
        } finally {
            DeviceKey.delete(tag)
        }
    }

    // ── My other devices ─────────────────────────────────────────────────────────────────

    /** Asks for an invite for another device of mine named [label]: once an administrator
     *  approves it (at once, or later from [pendingDeviceAdds]) its file is [newDeviceInvite]. */
    suspend fun requestNewDevice(label: String) {
        val id = _identity.value ?: throw MeetError.Message(ConnectionWords.notConnected)
        val (c, s) = live()
        val name = ThisDevice.clean(label)
        val tag = inviteKeyTag()
        val key = DeviceKey.makeExportable(tag)
        val answer = try {
            c.post("/v1/devices/invite", mapOf("session" to s, "csr_pem" to CSR.seed(key, id.name, id.email), "label" to name))
        } catch (e: Exception) {
            DeviceKey.delete(tag)
            throw e
        }
        val add = PendingDeviceAdd(answer.str("request") ?: "", tag, name, Instant.now())
        if (!deviceAdded(add, answer)) keepDeviceAdds(_pendingDeviceAdds.value + add)
    }

    /** Asks the relay about each device invite waiting for approval. */
    private suspend fun checkDeviceAdds() {
        val c = client ?: return
        val s = session.ifEmpty { return }
        for (add in _pendingDeviceAdds.value) {
            try {
                val answer = c.get("/v1/devices/invite/status", mapOf("session" to s, "request" to add.request))
                if (deviceAdded(add, answer)) keepDeviceAdds(_pendingDeviceAdds.value.filter { it.id != add.id })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("device invite ${add.label}: ${e.localizedDescription}")
                if (e is MeetError && e.status == 404) keepDeviceAdds(_pendingDeviceAdds.value.filter { it.id != add.id })
            }
        }
    }

    /** Writes the invite the relay signed for [add]; true once it is decided either way. */
    private fun deviceAdded(add: PendingDeviceAdd, answer: Map<String, Any>): Boolean = when (answer.str("state")) {
        "signed" -> {
            val id = _identity.value ?: throw MeetError.Message(ConnectionWords.notConnected)
            val key = DeviceKey.load(add.keyTag) ?: throw MeetError.Message(keyMissing)
            val (file, code, _) = writeInvite(id.name, id.email, key, answer, add.label, "device")
            DeviceKey.delete(add.keyTag)
            newDeviceInvite.value = NewDeviceInvite(add.label, file, code)
            log("device invite: ${add.label} made")
            true
        }
        refused -> {
            DeviceKey.delete(add.keyTag)
            log("device invite: ${add.label} refused: ${answer.str("reason").orEmpty()}")
            true
        }
        else -> false
    }

    private fun keepDeviceAdds(list: List<PendingDeviceAdd>) {
        _pendingDeviceAdds.value = list
        Store.save(deviceAddsFile, list.ifEmpty { null })
    }

    /** The invite file and code for the seed the relay certified for [key], with its expiry. */
    private fun writeInvite(name: String, email: String, key: SecKey, answer: Map<String, Any>, label: String,
                            origin: String): Triple<File, String, Instant> {
        val id = _identity.value ?: throw MeetError.Message(ConnectionWords.notConnected)
        val cert = CertChain.certificate(answer.str("cert_pem") ?: "")
            ?: throw MeetError.Message("The relay's answer is not a certificate.")
        if (!CertInfo(cert).spki.contentEquals(DeviceKey.spki(key))) throw MeetError.Message(SSOAnswer.notOurKey)
        val ca = id.caCertificate ?: throw MeetError.Message(damaged)
        val chain = CertChain.certificates(answer.str("chain_pem").orEmpty())
        val expires = answer.double_("expires")?.let { Instant.ofEpochSecond(it.toLong()) } ?: cert.notAfter.toInstant()
        val (file, code) = DeviceInviteFile.write(name, email, id.relay, key, cert.encoded, ca.encoded,
            chain.map { it.encoded }, expires, label, origin)
        return Triple(file, code, expires)
    }

    /** A fresh tag for an invite's exportable seed key. */
    private fun inviteKeyTag() = "com.selbelor.LucidMeet.invite-key." + ChatE2EE.hex(ChatE2EE.randomBytes(8))

    // ── Phone and texts ──────────────────────────────────────────────────────────────────

    /** Calls the phone number [to] from the account's line into [room] (a new one when null);
     *  the room to join comes back. */
    suspend fun callPhone(to: String, room: String? = null): String {
        val (c, s) = live()
        val body = HashMap<String, Any?>(mapOf("session" to s, "to" to to))
        if (room != null) body["room"] = room
        return c.post("/v1/phone/call", body).str("room") ?: throw MeetError.Message("The call could not be placed.")
    }

    /** Texts [body] to [number] from the account's line; the message as the relay keeps it. */
    suspend fun sendSms(number: String, body: String): SmsMessage {
        val (c, s) = live()
        return SmsMessage.from(c.post("/v1/sms/send", mapOf("session" to s, "to" to number, "text" to body))["message"])
            ?: throw MeetError.Message("The text could not be sent.")
    }

    suspend fun smsThreads(): List<SmsThread> {
        val (c, s) = live()
        return SmsThread.list(c.get("/v1/sms/threads", mapOf("session" to s))["threads"])
    }

    suspend fun smsHistory(number: String): List<SmsMessage> {
        val (c, s) = live()
        return SmsMessage.list(c.get("/v1/sms/history", mapOf("session" to s, "number" to number))["messages"])
    }

    /** Marks [number]'s texts read up to [up] (epoch seconds), on my other devices too. */
    suspend fun smsRead(number: String, up: Double) {
        val (c, s) = live()
        c.post("/v1/sms/read", mapOf("session" to s, "number" to number, "ts" to up))
    }

    // ── Removing this phone ──────────────────────────────────────────────────────────────

    /** "Remove Lucid Meet from this phone": says bye to the relay, signs push out, and forgets
     *  the certificate with its key, the shared chat secrets and the chat account. A new invite
     *  is needed to join again. */
    fun removeThisPhone() {
        startOver()
        AppCore.shared.pushService?.signOut(client, session)
        endSession()
        lastHello = emptyMap()
        _people.value = emptyList()
        _myDevices.value = emptyList()
        _invites.value = emptyList()
        incomingCall.value = null
        queuedDeclines = emptyList()
        _phone.value = PhoneHello()
        _isAdmin.value = false
        _adminItems.value = emptyList()
        _pendingDeviceAdds.value.forEach { DeviceKey.delete(it.keyTag) }
        keepDeviceAdds(emptyList())
        _identity.value?.let { Keychain.remove(it.certDER) }
        KeychainGroup.wipeShared()
        // The revocation lists are this organization's CA's: the next one's are fetched afresh.
        E2EECRLStore.shared = E2EECRLStore()
        // So are the organization policies pinned for this account.
        OrgPolicyBook.shared.wipe()
        AppCore.shared.chatAccountWipe?.run()
        Store.save<IdentityRecord>(identityFile, null)
        _identity.value = null
        _phase.value = Phase.signedOut
        log("removed this phone")
    }

    companion object {
        const val identityFile = "identity.json"
        const val enrollmentFile = "enrollment.json"
        const val pending = "pending"
        const val refused = "refused"
        const val statusWait = 25
        const val retryMs = 3_000L
        const val versionCheckEvery = 6 * 3600
        const val versionCheckedKey = "version_checked_at"
        const val declinesFile = "queued-declines.json"
        const val deviceAddsFile = "pending-device-adds.json"

        // presenceState
        const val off = "off"
        const val connecting = "connecting"
        const val online = "online"
        const val offline = "offline"

        /** How long a live invite rings here, as on the system's call screen. */
        const val ringMs = 30_000L
        /** How long without the relay before the user is asked whether to keep trying. */
        const val lostAskMs = 5 * 60_000L
        const val maxPauseMs = 30_000L
        const val answerWaitMs = 10_000L

        const val damaged = "The invite's certificate is missing or damaged."
        const val refusedWords = "Your organization refused this phone."
        const val expired = "This request to join has expired. Start over with a new invite."
        const val keyMissing = "This phone's new key is missing. Start over."

        /** Where the app's process is: active in the foreground, inactive while started but not
         *  resumed, else in the background. */
        fun processPhase(): ScenePhase = when (ProcessLifecycleOwner.get().lifecycle.currentState) {
            Lifecycle.State.RESUMED -> ScenePhase.active
            Lifecycle.State.STARTED -> ScenePhase.inactive
            else -> ScenePhase.background
        }
    }
}
