/*
 * Runs sign-in through an organization's SSO service and turns the result into a
 * certificate-backed identity for a new device key. begin makes the key and certificate request
 * and posts them to v1/sso/begin, which returns a request id and the sign-in page URL. openBrowser
 * shows that page, and the returned URL comes back through authTabResult or browserCallback into
 * returned. returned posts v1/sso/finish, persists an SSOPending and starts a polling loop on
 * v1/sso/status that ends in install or end. The flows step, code and pending expose progress, and
 * target, req, keyTag and v carry state between these calls, so begin must run before openBrowser.
 */
package com.selbelor.meet.core

import android.net.Uri
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.OrgPolicyRules
import com.selbelor.meet.crypto.CSR
import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.DeviceKey
import com.selbelor.meet.crypto.PEM
import java.io.IOException
import java.net.Proxy
import java.security.KeyStore
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sign-in with your organization: the organization's identity provider signs
 * the user in through the SSO service, and a certificate is issued for this
 * phone's new device key. After the browser step the request may still wait
 * for approval, so the pending request is persisted and polling can resume
 * after a process kill.
 */

/** SSO sign-in UI + polling runner. One shared instance (process-lifetime). */
class SSOSignIn private constructor() {

    /** Set once the model exists; the issued identity is installed into it. */
    var model: MeetModel? = null

    /** Opens the sign-in page; returns false if it could not be opened. */
    @Volatile
    var openAuthTab: ((String) -> Boolean)? = null

    /**
     * Drives the sign-in screen; every path that finishes or fails leaves a Step here.
     */
    private val _step = MutableStateFlow<Step>(Step.idle)
    val step = _step.asStateFlow()

    private val _providers = MutableStateFlow<List<SSOProvider>>(emptyList())
    val providers = _providers.asStateFlow()

    /** The safety code shown on the sign-in screen once a device key exists. */
    private val _code = MutableStateFlow("")
    val code = _code.asStateFlow()

    /**
     * Mirrors the persisted sso-signin.json; a non-null value means a sign-in is awaiting
     * approval, and the polling loop runs only while it stays non-null.
     */
    private val _pending = MutableStateFlow<SSOPending?>(null)
    val pending = _pending.asStateFlow()

    sealed class Step {
        // ready carries the SSO host for display; refused carries the message shown to the user.
        data object idle : Step(); data class ready(val host: String) : Step()
        data object browser : Step(); data object waiting : Step()
        data class refused(val why: String) : Step()
    }

    // Mid-flow state (process-lifetime while awaiting the auth tab).
    private var target: SSOTarget? = null
    /**
     * Set only by begin after the URL passes the origin check; openBrowser does nothing while it
     * is null.
     */
    private var startURL: String? = null
    /**
     * Request id from v1/sso/begin; it is used to read the callback and is bound into the finish
     * and status proofs.
     */
    private var req = ""
    /**
     * A random 32-byte secret: begin sends only its SHA-256 as vhash and finish reveals it in hex;
     * it is wiped after use so it is sent at most once.
     */
    private var v = ByteArray(0)
    private var keyTag = ""
    private var csrPEM = ""
    private var who = Triple("", "", "")          // name, email, device label
    /**
     * Guards the auth-tab return: whichever of authTabResult or browserCallback clears it first is
     * the one that proceeds to returned.
     */
    private var awaiting = false

    private var pollTask: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var loadedPending = false

    // ── Pending persistence (survives a process kill) ──

    fun loadPending() {
        // Reads the file once per process; a missing, unreadable or unparsable file yields no
        // pending.
        if (loadedPending) return
        loadedPending = true
        _pending.value = try {
            val f = java.io.File(Store.dir, "sso-signin.json")
            if (f.isFile) Store.json.decodeFromString(SSOPending.serializer(), f.readText()) else null
        } catch (e: Exception) { null }
    }

    private fun setPending(p: SSOPending?) {
        _pending.value = p
        val f = java.io.File(Store.dir, "sso-signin.json")
        // Clearing deletes the file so a later process start does not resume polling.
        if (p == null) { f.delete(); return }
        try {
            val tmp = java.io.File(Store.dir, "sso-signin.json.tmp")
            tmp.writeText(Store.json.encodeToString(SSOPending.serializer(), p))
            // Writes to a temporary file and renames it over the real one, so an interrupted write
            // does not leave a half-written file; if the rename fails, the old file is deleted and
            // the rename retried. Write errors are ignored, but the in-memory value is already
            // set.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        } catch (e: Exception) { }
    }

    // ── Begin ────────────────────────────────────────────────────────────────

    suspend fun loadProviders() {
        // If no SSO target can be made from the managed settings, the provider list is empty and
        // call is never reached.
        val t = try { SSOTarget.from(SSOTarget.managed) } catch (e: Exception) { _providers.value = emptyList(); return }
        target = t
        // Cancellation is rethrown so a cancelled coroutine is not turned into an empty list.
        _providers.value = try { SSOProvider.list(call("GET", "v1/sso/providers", query = mapOf("org" to t.org))) }
                           catch (o: CancellationException) { throw o } catch (e: Exception) { emptyList() }
    }

    suspend fun begin(name: String, email: String, label: String, provider: String = "") {
        try {
            val t = SSOTarget.from(SSOTarget.managed); target = t
            val n = trimSpaces(name); val em = trimSpaces(email).lowercase()
            if (n.isEmpty()) throw MeetError.Message("Enter your name.")
            if (OrgPolicyRules.split(em) == null) throw MeetError.Message("Enter your work email address.")
            // An empty provider is allowed and selects the older begin message; a non-empty one
            // must match a loaded provider id.
            if (provider.isNotEmpty() && _providers.value.none { it.id == provider })
                throw MeetError.Message(chooseProvider)

            // This phone's new device key and its certificate request.
            val tag = "com.selbelor.LucidMeet.key.sso.${System.currentTimeMillis()}"
            val priv = DeviceKey.make(tag)
            ThisDevice.label = label
            val csr = CSR.device(priv, n, em, ThisDevice.id, ThisDevice.label)
            // Only the first CERTIFICATE REQUEST block is used; its SHA-256, in hex, is what the
            // begin proof signs.
            val der = PEM.decodeAll(csr, "CERTIFICATE REQUEST").firstOrNull()
                ?: throw MeetError.Message("The certificate request could not be made.")

            // Saved only after the key and request both exist, so later steps sign with this
            // attempt's key.
            keyTag = tag; csrPEM = csr; who = Triple(n, em, ThisDevice.label)
            v = ChatE2EE.randomBytes(32)
            val ts = now
            val pdigest = ChatE2EE.hex(ChatE2EE.sha256(der))
            // beginV2 also binds the organization and provider into the signed message.
            val msg = if (provider.isEmpty()) SSOBytes.begin(pdigest, ts)
                      else SSOBytes.beginV2(pdigest, t.org, provider, ts)
            // vhash is sent as a field only; the proof signs msg.
            val body = linkedMapOf<String, Any>(
                "csr_pem" to csr, "label" to ThisDevice.label, "org" to t.org,
                "ts" to ts, "proof" to sign(msg),
                "done_uri" to "lucidmeet-sso://done",
                "vhash" to ChatE2EE.hex(ChatE2EE.sha256(v)),
            )
            if (provider.isNotEmpty()) body["provider"] = provider
            val resp = call("POST", "v1/sso/begin", body = body)
            val reqId = str(resp, "req"); val urlStr = str(resp, "url")
            // The request id must pass the hex check and the URL must parse as an HTTP URL before
            // anything else is trusted.
            if (reqId == null || !ChatE2EE.isHex(reqId, 16) || urlStr == null || urlStr.toHttpUrlOrNull() == null)
                throw MeetError.Message("The SSO service's answer could not be read.")
            // A sign-in page on another origin stops the flow before the browser opens.
            if (!t.sameOrigin(urlStr))
                throw MeetError.Message(otherOrigin)
            req = reqId; startURL = urlStr
            // The safety code is derived from the new key's public key, so an administrator can
            // match it to the request.
            _code.value = InviteCode.checkCode(DeviceKey.spki(priv))
            _step.value = Step.ready(t.host)
        } catch (o: CancellationException) { throw o } catch (e: Exception) {
            _step.value = Step.refused(e.localizedDescription)
        }
    }

    fun openBrowser() {
        val url = startURL ?: return
        val open = openAuthTab
        // awaiting is set before the tab opens, so a callback that arrives while it is opening is
        // still accepted.
        _step.value = Step.browser; awaiting = true
        if (open == null || !open(url)) { awaiting = false; _step.value = Step.refused("The sign-in page could not be opened.") }
    }

    /** Called when the auth tab closes: `url` is the URL it returned, or null
     *  if it returned none. */
    fun authTabResult(url: String?) {
        if (!awaiting) return
        // A returned URL is handled at once; clearing awaiting blocks a second handling by
        // browserCallback.
        if (url != null) { awaiting = false; scope.launch { returned(url) }; return }
        // No URL: wait briefly in case [browserCallback] arrives first, then
        // treat the sign-in as not returned.
        scope.launch {
            // Waits 1.5 s; if browserCallback delivers the URL meanwhile, it clears awaiting and
            // this coroutine exits without acting.
            delay(1500)
            if (!awaiting) return@launch
            awaiting = false; returned(null)
        }
    }

    /** Hands a callback URL to the waiting sign-in. True = consumed. */
    fun browserCallback(url: String): Boolean {
        if (!awaiting) return false
        awaiting = false
        scope.launch { returned(url) }
        return true
    }

    // ── Finish ───────────────────────────────────────────────────────────────

    private fun http(t: SSOTarget): OkHttpClient {
        // Every call uses a new client with no proxy, no redirect following and a 15-second
        // overall timeout, so the service cannot send the request elsewhere.
        val b = TransportPolicy.ephemeral().proxy(Proxy.NO_PROXY)
            .followRedirects(false).followSslRedirects(false)
            .callTimeout(15, TimeUnit.SECONDS)
        // A custom root is used only when the target's tls is "meet-ca" and root DER is present;
        // otherwise the default trust store applies.
        val rootDER = t.rootDER?.takeIf { t.tls == "meet-ca" } ?: return b.build()
        val cert = CertChain.certificate(rootDER)
            ?: throw MeetError.Message(notVerified)
        // The key store holds only the organization root, so the trust manager accepts only chains
        // that end in it.
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("meet-root", cert) }
        val tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        val tm = tmf.trustManagers.first { it is X509TrustManager } as X509TrustManager
        val ctx = javax.net.ssl.SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) }
        return b.sslSocketFactory(ctx.socketFactory, tm).build()
    }

    private suspend fun call(method: String, path: String, query: Map<String, String> = emptyMap(),
                             body: Map<String, Any?>? = null): Map<String, Any?> {
        val t = target ?: throw MeetError.Message("Sign-in with your organization is not set up on this phone. Ask your administrator.")
        val url = (t.base + "/" + path).toHttpUrlOrNull()
            ?: throw MeetError.Message("Sign-in with your organization is not set up on this phone. Ask your administrator.")
        val qb = url.newBuilder()
        // Query parameters are added in key order, so the URL is the same for the same map.
        query.entries.sortedBy { it.key }.forEach { qb.addQueryParameter(it.key, it.value) }
        val rb = Request.Builder().url(qb.build())
        if (body != null)
            rb.method(method, JSONSerialization.data(body).toRequestBody("application/json".toMediaType()))
        else rb.method(method, null)

        // SSLException is caught before IOException because it is a subclass; otherwise TLS
        // failures would be reported as unreachable.
        val (status, data) = try { http(t).newCall(rb.build()).await().use { it.code to it.body.bytes() } }
                   catch (e: SSLException) { throw MeetError.Message(notVerified) }
                   catch (e: IOException) { throw MeetError.Message("${t.host} cannot be reached. Check the connection and try again.") }
        // Bodies over 1 MiB (1,048,576 bytes), or bodies that do not parse as a JSON object, are
        // rejected. Error responses are parsed too, so their "error" text can be shown.
        val dict = (if (data.size > 1_048_576) null else JSONSerialization.dictionary(data))
            ?: throw MeetError.Message("The SSO service's answer could not be read.")
        // A non-2xx status becomes MeetError.Http carrying the status, which pollOnce uses to tell
        // terminal errors from errors it retries.
        if (status !in 200..299) throw MeetError.Http(status, str(dict, "error") ?: "The sign-in was refused.")
        return dict
    }

    private fun sign(data: ByteArray): String {
        val key = DeviceKey.load(keyTag) ?: throw MeetError.Message("This phone's new key is missing. Start again.")
        return Base64.getEncoder().encodeToString(DeviceKey.sign(key, data))
    }

    /**
     * Whole Unix seconds; every proof signs this value together with its message.
     */
    private val now: Long get() = Instant.now().epochSecond

    private suspend fun returned(url: String?) {
        // A null result, from a null URL or from a URL that SSOCallback.code rejects for this req,
        // means there is no code to finish with.
        val c = url?.let { SSOCallback.code(it, req) }
        // No URL returns quietly to idle (for example when the tab is just closed); a URL without
        // a usable code is a refusal.
        if (c == null) { _step.value = if (url != null) Step.refused("The sign-in did not return to this phone.") else Step.idle; return }
        try {
            val ts = now
            val body = mapOf<String, Any>(
                "req" to req, "c" to c, "v" to ChatE2EE.hex(v), "ts" to ts,
                "proof" to sign(SSOBytes.finish(req, c, ts)),
            )
            // v is wiped before the network call, so it is not kept even if finish fails.
            v = ByteArray(0)
            val resp = call("POST", "v1/sso/finish", body = body)
            if (str(resp, "state") == "refused") throw MeetError.Message(str(resp, "reason") ?: "The sign-in was refused.")
            // Everything needed to resume polling after a kill is captured, including the safety
            // code and the finish time that sets the poll rate.
            val p = SSOPending(req, keyTag, csrPEM, who.first, who.second, who.third, _code.value, Instant.now())
            setPending(p)
            _step.value = Step.waiting
            startPolling()
        } catch (o: CancellationException) { throw o } catch (e: Exception) {
            v = ByteArray(0); _step.value = Step.refused(e.localizedDescription)
        }
    }

    // ── Polling (survives a kill via the persisted request) ───

    fun takeStrayCallback(url: Uri): Boolean = url.scheme?.lowercase() == "lucidmeet-sso"

    /** Begin or resume polling for the pending sign-in. */
    fun startPolling() {
        // Without a pending there is nothing to poll, and an existing poll job is never
        // duplicated.
        val p = _pending.value ?: return
        if (pollTask != null) return
        // After a process kill target is null and is rebuilt from the managed settings; if that
        // fails it stays null and call reports that sign-in is not set up.
        if (target == null) target = try { SSOTarget.from(SSOTarget.managed) } catch (e: Exception) { null }
        // Restores the in-memory fields that sign and the UI read from the persisted request.
        req = p.req; keyTag = p.keyTag; _code.value = p.code
        _step.value = Step.waiting
        pollTask = scope.launch {
            while (isActive) {
                val cur = _pending.value ?: break
                val done = pollOnce(cur)
                if (done) break
                // Example: finished 300 s ago → age 300 < 600 → next poll in 3 s; finished 1,200 s
                // ago → 60 s.
                val age = Instant.now().epochSecond - cur.finishedAt.epochSecond
                delay(if (age < 600) 3_000L else 60_000L)  // fast first 10 min, then ~1/min
            }
        }
    }

    /** One status poll. Returns true when the flow reached a terminal state. */
    private suspend fun pollOnce(p: SSOPending): Boolean {
        val resp = try {
            val ts = now
            // Each poll signs a fresh timestamp with the request id, so every status request
            // carries a new proof.
            val q = mapOf("req" to p.req, "ts" to ts.toString(), "proof" to sign(SSOBytes.status(p.req, ts)))
            call("GET", "v1/sso/status", query = q)
        } catch (o: CancellationException) { throw o }
          catch (e: MeetError) {
              // Terminal errors clear the pending; others keep polling.
              return when (e.status) {
                  // 404 and 410 mean the request is gone and 403 means it was refused; both clear
                  // the pending. Any other MeetError status keeps polling.
                  404, 410 -> { end(Step.refused(expired)); true }
                  403 -> { end(Step.refused(e.message ?: "")); true }
                  else -> false // keep the pending, retry
              }
          } catch (e: Exception) { end(Step.refused(e.localizedDescription)); return true }

        // A second try catches errors from install and from reading the answer, mapped the same
        // way as errors from the status call.
        return try {
            when (str(resp, "state")) {
                "signed" -> {
                    // The certificate and chain are passed on as received.
                    val certPEM = str(resp, "cert_pem") ?: ""
                    // Missing fields become empty strings and are left for SSOAnswer.check to
                    // judge.
                    val chainPEM = str(resp, "chain_pem") ?: ""
                    install(p, certPEM, chainPEM)
                    true
                }
                "refused" -> { end(Step.refused(str(resp, "reason") ?: "The sign-in was refused.")); true }
                else -> false // still waiting → keep polling
            }
        } catch (o: CancellationException) { throw o } catch (e: MeetError) {
            when (e.status) {
                404, 410 -> { end(Step.refused(expired)); true }
                403 -> { end(Step.refused(e.message ?: "")); true }
                else -> false
            }
        } catch (e: Exception) {
            // Any other error ends the sign-in.
            end(Step.refused(e.localizedDescription)); true
        }
    }

    /** Checks the issued certificate against this phone's key and installs
     *  the identity into the model. */
    private fun install(p: SSOPending, certPEM: String, chainPEM: String) {
        // The key is reloaded by the persisted tag, so this works after a restart.
        val t = target; val key = DeviceKey.load(p.keyTag)
        if (t == null || key == null) throw MeetError.Message("Sign-in with your organization is not set up on this phone. Ask your administrator.")
        // The certificate must chain to the pinned CA hash and carry this phone's public key
        // before anything is installed.
        val answer = SSOAnswer.check(certPEM, chainPEM, t.caSHA256, DeviceKey.spki(key))
        val relay = t.relay ?: throw MeetError.Message("The relay (server) is not set for sign-in. Ask your administrator.")
        val m = model ?: throw MeetError.Message("Lucid Meet is not ready. Open it again.")
        m.installSSOIdentity(answer.cert, answer.root, answer.chainPEM, relay, p.email)
        // end cancels the poll job that is running this call; pollOnce then returns true, so the
        // loop exits before it reaches another delay.
        end(Step.idle)
    }

    /**
     * Cancels polling, deletes the persisted request and then publishes the final step.
     */
    private fun end(s: Step) { pollTask?.cancel(); pollTask = null; setPending(null); _step.value = s }

    /** The user cancelled the sign-in flow: delete the new device key and
     *  drop the pending request, whichever step. */
    fun cancel() {
        // awaiting is cleared so a late auth-tab result or callback is ignored.
        awaiting = false; v = ByteArray(0)
        val p = _pending.value
        when {
            // The pending key tag takes precedence; if there is no pending, the tag from an
            // unfinished begin is deleted.
            p != null -> DeviceKey.delete(p.keyTag)
            keyTag.isNotEmpty() -> DeviceKey.delete(keyTag)
        }
        end(Step.idle)
    }

    companion object {
        /**
         * Created lazily on first use and kept for the whole process.
         */
        val shared: SSOSignIn by lazy { SSOSignIn() }
        const val title = "Sign in with your organization"
        fun signInAt(host: String) = "You will sign in at $host."
        fun codeLine(code: String) = "Your code: $code. An administrator may ask you for it."
        const val expired = "This sign-in has expired. Start again."
        const val chooseProvider = "Choose an identity provider."
        const val otherOrigin = "The SSO service sent a sign-in page at another address, so the sign-in was stopped."
        const val notVerified = "The SSO service's certificate could not be verified."
    }
}
