package com.selbelor.meet.core

import com.selbelor.meet.crypto.CertChain
import com.selbelor.meet.crypto.CertInfo
import com.selbelor.meet.crypto.SecIdentity
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.EventListener
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.tls.OkHostnameVerifier
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509ExtendedTrustManager

/**
 * HTTPS client for the relay.
 *
 * Trust rests on the Meet CA instead of the public web trust, and the device
 * identity is presented as the client certificate. When the relay's address
 * cannot be reached, requests fall back to the relay's server name.
 */
class RelayClient(
    val relay: RelaySettings,
    private val identity: SecIdentity,
    private val ca: X509Certificate,
    private val chain: List<X509Certificate> = emptyList(),
    pinnedPrincipal: String? = null,
) {

    companion object {
        const val requestTimeout: Long = 15
        const val pollTimeout: Long = 40
        private const val idleKeepAlive = 30L
        // How long the server name stays in use after the address failed.
        private const val nameForMs = 600_000L
        private val jsonType = "application/json".toMediaType()
        // Pool eviction can block, so it runs on its own daemon thread.
        private val closer: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "relay-close").apply { isDaemon = true }
        }
        private val hostLock = Any()
        // Relay address -> when it last fell back to the server name.
        private val nameSince = HashMap<String, Long>()
    }

    /**
     * Lower-cased once with the root locale; Trust compares the leaf's e-mail against this form.
     */
    private val pinnedPrincipal: String? = pinnedPrincipal?.lowercase(Locale.ROOT)

    private val httpLazy: Lazy<OkHttpClient> = lazy {
        val trust = Trust()
        val ssl = SSLContext.getInstance("TLS")
        // A null SecureRandom lets the platform choose its default source.
        ssl.init(arrayOf<KeyManager>(Keys()), arrayOf<TrustManager>(trust), null)
        TransportPolicy.ephemeral()
            .sslSocketFactory(ssl.socketFactory, trust)
            // With a pinned principal the trust manager checks the peer;
            // otherwise the certificate must name the relay's server.
            .hostnameVerifier { _, session ->
                if (this@RelayClient.pinnedPrincipal != null) true
                else {
                    val peer = try {
                        // If the session has no verified peer, the name check gets no certificate
                        // and rejects the connection.
                        session.peerCertificates.firstOrNull() as? X509Certificate
                    } catch (_: SSLPeerUnverifiedException) {
                        null
                    }
                    peer != null && OkHostnameVerifier.verify(relay.server, peer)
                }
            }
            .dispatcher(Dispatcher().apply {
                // No more than four calls run at once against a single host; extra calls wait in
                // the dispatcher queue.
                maxRequestsPerHost = 4
            })
            .connectionPool(ConnectionPool(5, idleKeepAlive, TimeUnit.SECONDS))
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .eventListenerFactory { call ->
                // A metered request gets its meter's listener; any other gets none.
                call.request().tag(RoundTripMeter::class.java)?.listener() ?: EventListener.NONE
            }
            .build()
    }

    private val http: OkHttpClient by httpLazy

    // The same client without the client certificate, for a request that must get through even
    // when the relay refuses this device's certificate, as it refuses a revoked one.
    private val httpNoAuth: OkHttpClient by lazy {
        val trust = Trust()
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(emptyArray<KeyManager>(), arrayOf<TrustManager>(trust), null)
        http.newBuilder().sslSocketFactory(ssl.socketFactory, trust).build()
    }

    // Once the address failed and the server name took over, that choice
    // sticks per address for nameForMs.
    private var useServerName: Boolean
        get() {
            // The map lives in the companion object, so every RelayClient sees it. Example: a
            // fallback at t=1_000 keeps the server name until t=601_000; after that the address is
            // used again.
            synchronized(hostLock) {
                val t = nameSince[relay.address] ?: return false
                return System.currentTimeMillis() - t < nameForMs
            }
        }
        set(v) {
            synchronized(hostLock) {
                if (v) nameSince[relay.address] = System.currentTimeMillis()
                else nameSince.remove(relay.address)
            }
        }
    private val connectHost: String get() = if (useServerName) relay.server else relay.connectHost

    fun close() {
        // Closing a client that never sent a request builds nothing.
        if (!httpLazy.isInitialized()) return
        // Cancel in-flight calls, then evict the pool off the caller's thread.
        val client = http
        client.dispatcher.cancelAll()
        closer.execute { client.connectionPool.evictAll() }
    }

    suspend fun get(path: String, query: Map<String, String> = emptyMap(), timeout: Long = requestTimeout): Map<String, Any> =
        call("GET", path, query, null, timeout)

    /** [roundTripCritical] retries once after a failure that is neither a timeout nor a cancel.
     *  [roundTrip] is attached to the request as a tag, so its listener observes the call. */
    suspend fun post(path: String, body: Map<String, Any?>, timeout: Long = requestTimeout, roundTrip: RoundTripMeter? = null, roundTripCritical: Boolean = false): Map<String, Any> =
        call("POST", path, emptyMap(), body, timeout, roundTrip, roundTripCritical)

    private enum class Failure { TIMED_OUT, CANNOT_CONNECT, CANNOT_FIND_HOST, LOST, SECURE, CANCELLED, OTHER }

    private fun failure(e: IOException): Failure = when (e) {
        is SocketTimeoutException -> Failure.TIMED_OUT
        is UnknownHostException -> Failure.CANNOT_FIND_HOST
        is ConnectException, is NoRouteToHostException -> Failure.CANNOT_CONNECT
        is SSLException -> Failure.SECURE
        else -> when {
            // SocketTimeoutException is also an InterruptedIOException, so it must be matched
            // first. This branch covers other interrupted reads whose message says "timeout".
            e is InterruptedIOException && (e.message ?: "").contains("timeout") -> Failure.TIMED_OUT
            // OkHttp reports a cancelled call as an IOException whose message says so.
            (e.message ?: "").contains("Canceled", ignoreCase = true) -> Failure.CANCELLED
            // A cancelled call is classified before this check, so a cancel is never reported as a
            // TLS failure.
            e.cause is CertificateException -> Failure.SECURE // TLS rejection
            else -> Failure.LOST
        }
    }

    /** Sends once; on a network failure either falls back to the server name or,
     *  with [reopen], retries once. Network errors surface as [MeetError.Message]. */
    private suspend fun call(method: String, path: String, query: Map<String, String>, body: Map<String, Any?>?, timeout: Long, meter: RoundTripMeter? = null, reopen: Boolean = false): Map<String, Any> {
        try {
            try {
                return send(method, path, query, body, timeout, meter)
            } catch (e: IOException) {
                val f = failure(e)
                // The address failed: retry once through the relay's server name.
                if (fallsBackToName(f, timeout)) {
                    // Set before the retry because url() reads connectHost, so the second send
                    // goes to relay.server. Every client for this address then uses the name for
                    // the next 600_000 ms (ten minutes).
                    useServerName = true
                    return send(method, path, query, body, timeout, meter)
                }
                // The reopen retry happens at most once and skips timeouts and cancels. An
                // IOException from either retry is not caught here; the outer catch turns it into
                // MeetError.Message.
                if (reopen && f != Failure.TIMED_OUT && f != Failure.CANCELLED) {
                    return send(method, path, query, body, timeout, meter)
                }
                throw e
            }
        } catch (e: IOException) {
            throw MeetError.Message(words(e))
        }
    }

    private fun fallsBackToName(f: Failure, timeout: Long): Boolean {
        // With a pinned principal, requests always go to the configured host and never fall back.
        if (pinnedPrincipal != null) return false
        // With an empty address, or one equal to the server name, there is no other host to try.
        if (relay.address.isEmpty() || relay.address == relay.server) return false
        // Only requests with a timeout of requestTimeout (15 s) or less can switch hosts. A
        // pollTimeout (40 s) request never does.
        if (timeout > requestTimeout) return false // long requests do not fall back
        if (useServerName) return false            // already falling back; don't loop
        return f == Failure.TIMED_OUT || f == Failure.CANNOT_CONNECT || f == Failure.CANNOT_FIND_HOST
    }

    private fun url(path: String, query: Map<String, String>): HttpUrl {
        val b = try {
            HttpUrl.Builder().scheme("https").host(connectHost).port(relay.port)
        } catch (_: IllegalArgumentException) {
            throw MeetError.Message("The relay address is not valid.")
        }
        // `encodedPath` takes the path as it is, without escaping it again.
        b.encodedPath(if (path.startsWith("/")) path else "/$path")
        // Parameters are added in key order, so equal maps always produce the same URL.
        for ((k, v) in query.entries.sortedBy { it.key }) b.addQueryParameter(k, v)
        return b.build()
    }

    private suspend fun send(method: String, path: String, query: Map<String, String>, body: Map<String, Any?>?, timeout: Long, meter: RoundTripMeter?): Map<String, Any> {
        val req = Request.Builder().url(url(path, query)).apply {
            if (body != null) {
                val bytes = JSONSerialization.data(body)
                method(method, bytes.toRequestBody(jsonType))
            } else method(method, null)
            // Only a metered request carries the tag the event listener looks for.
            if (meter != null) tag(RoundTripMeter::class.java, meter)
        }.build()
        // This whole-call deadline is in seconds and covers connect, write and read together.
        val call = http.newCall(req).apply { timeout().timeout(timeout, TimeUnit.SECONDS) }
        // The body is read in full inside use, so the response is closed before parsing.
        val (code, data) = call.await().use { it.code to it.body.bytes() }
        val json = JSONSerialization.dictionary(data)
        if (code == 426 && json != null && json.str("code") == "update_required") {
            // If UpdateRequired cannot build from the JSON, it returns null and the code falls
            // through to the generic HTTP error below.
            UpdateRequired(json)?.let {
                LucidUpdateRequired.post(it)
                throw MeetError.UpdateRequiredError(it)
            }
        }
        // A 2xx answer whose body is not a JSON object is also an error, reported with its status
        // code.
        if (code >= 400 || json == null) {
            throw MeetError.Http(code, json?.str("error") ?: "the relay answered $code", json ?: emptyMap())
        }
        return json
    }

    /** The body, status and headers of a raw round trip. */
    class RawAnswer(val data: ByteArray, val status: Int, val headers: Headers)

    suspend fun raw(
        method: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
        contentType: String = "application/octet-stream",
        timeout: Long = 50,
        // true: a status of 400 or more comes back as an answer instead of an error.
        acceptErrors: Boolean = false,
        headers: Map<String, String> = emptyMap(),
        // true: sent without this device's client certificate (see httpNoAuth).
        noAuth: Boolean = false,
    ): RawAnswer {
        val res = try {
            val req = Request.Builder().url(url(path, query)).apply {
                method(method, body?.toRequestBody(contentType.toMediaType()))
                for ((k, v) in headers) header(k, v)
            }.build()
            val call = (if (noAuth) httpNoAuth else http).newCall(req).apply { timeout().timeout(timeout, TimeUnit.SECONDS) }
            call.await().use { RawAnswer(it.body.bytes(), it.code, it.headers) }
        } catch (e: IOException) {
            throw MeetError.Message(words(e))
        }
        if (res.status >= 400) {
            val json = JSONSerialization.dictionary(res.data)
            // The raw path decodes the 426 like the JSON path.
            if (res.status == 426 && json != null && json.str("code") == "update_required") {
                UpdateRequired(json)?.let {
                    LucidUpdateRequired.post(it)
                    throw MeetError.UpdateRequiredError(it)
                }
            }
            // With acceptErrors set, a status of 400 or more is returned to the caller with its
            // raw body and headers.
            if (!acceptErrors) throw MeetError.Http(
                res.status, json?.str("error") ?: "the relay answered ${res.status}", json ?: emptyMap(),
            )
        }
        return res
    }

    /**
     * CANCELLED and OTHER fall to the last branch, which shows the exception's own message.
     */
    private fun words(e: IOException): String = when (failure(e)) {
        Failure.TIMED_OUT -> "The connection timed out."
        Failure.CANNOT_CONNECT, Failure.CANNOT_FIND_HOST, Failure.LOST ->
            "Cannot connect right now (${e.message ?: e.javaClass.simpleName})."
        Failure.SECURE -> "The secure connection failed (${e.message ?: e.javaClass.simpleName})."
        else -> e.message ?: e.toString()
    }

    // Presents the device identity and its chain as the client certificate.
    private inner class Keys : X509ExtendedKeyManager() {
        private val alias = "lucid-meet"
        override fun getClientAliases(keyType: String?, issuers: Array<Principal>?) = arrayOf(alias)
        override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?) = alias
        override fun chooseEngineClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, engine: SSLEngine?) = alias
        /**
         * The device certificate comes first, followed by the extra chain in the given order. The
         * same key serves every alias.
         */
        override fun getCertificateChain(alias: String?): Array<X509Certificate> =
            (listOf(identity.certificate) + chain).toTypedArray()
        override fun getPrivateKey(alias: String?): PrivateKey = identity.key.privateKey
        /**
         * No server alias is offered, because this key manager only acts as a client.
         */
        override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?): String? = null
        override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
    }

    private inner class Trust : X509ExtendedTrustManager() {
        /**
         * This side is only ever a client, so any request to check a client chain fails.
         */
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = throw CertificateException("No clients")
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) =
            throw CertificateException("No clients")
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) =
            throw CertificateException("No clients")

        private fun check(chain: Array<out X509Certificate>?) {
            // An absent or empty chain is rejected before any verification.
            val leaf = chain?.firstOrNull() ?: throw CertificateException("No certificate")
            // Trust only chains to our own CA; with a pinned principal the
            // leaf's e-mail must match it as well.
            val ok = if (pinnedPrincipal != null) {
                // Pinned mode passes the peer's intermediates to the check. Unpinned mode checks
                // the leaf against the CA alone.
                CertChain.verify(leaf, ca, chain.drop(1)) &&
                    ((try { CertInfo(leaf).email } catch (_: Exception) { null }) == pinnedPrincipal)
            } else CertChain.verify(leaf, ca)
            if (!ok) throw CertificateException("The relay's certificate is not from our Meet CA.")
        }
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) = check(chain)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = check(chain)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = check(chain)
        /**
         * The Meet CA is the only issuer advertised.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf(ca)
    }
}
