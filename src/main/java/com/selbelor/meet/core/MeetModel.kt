package com.selbelor.meet.core

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.selbelor.meet.AppCore
import com.selbelor.meet.crypto.CSR
import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.CertInfo
import com.selbelor.meet.crypto.DeviceKey
import com.selbelor.meet.crypto.PEM
import com.selbelor.meet.crypto.Proof
import java.security.cert.X509Certificate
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

/**
 * The app's model: who this phone is, and its session with the relay once it is someone.
 *
 * The sign-in side lives here: the stored identity is restored at construction; an invite (file,
 * code, or the code a password sign-in answers with) is enrolled through the relay with the
 * invite's seed identity until an administrator approves this phone's own certificate; the SSO
 * sign-in installs the certificate it brings back; and removing this phone forgets it all again.
 * Relay endpoints used here: POST /v1/enroll, GET /v1/enroll/status, GET /v1/app/release.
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

    /** Main.immediate keeps state changes on the main thread; SupervisorJob keeps one failed
     *  launch from cancelling the others. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var waitTask: Job? = null
    private var started = false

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
     *  that was waiting when the process ended (an enrolment or an SSO sign-in) goes on waiting. */
    fun start() {
        if (started) return
        started = true
        val id = _identity.value
        log(if (id != null) "start: ${id.email} (${id.deviceLabel}) on ${id.relay.server}" else "start: ${_phase.value}")
        scope.launch { LucidUpdateRequired.events.collect(UpdateRequiredCollector<Unit>(this@MeetModel)) }
        SSOSignIn.shared.loadPending()
        if (id == null) SSOSignIn.shared.startPolling()
        _enrollment.value?.takeIf { it.state == pending }?.let { wait(it) }
    }

    /** Follows the process lifecycle: each time the app comes to the foreground, the update feed
     *  is read when a check is due. */
    fun observeLifecycle() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                scope.launch { CheckVersionOnStart(this@MeetModel)(this) }
            }
        })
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
    }

    // ── Removing this phone ──────────────────────────────────────────────────────────────

    /** "Remove Lucid Meet from this phone": says bye to the relay, signs push out, and forgets
     *  the certificate with its key, the shared chat secrets and the chat account. A new invite
     *  is needed to join again. */
    fun removeThisPhone() {
        startOver()
        val c = client
        val s = session
        client = null
        session = ""
        AppCore.shared.pushService?.signOut(c, s)
        if (c != null) scope.launch {
            StopPresenceAction(c, s)(this)
            PresenceCloseAction(c)(this)
        }
        _identity.value?.let { Keychain.remove(it.certDER) }
        KeychainGroup.wipeShared()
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
