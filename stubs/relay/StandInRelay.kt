/*
 * Stand-in for the organization's relay and its sign-in services, for the tests (not part of
 * the app). It listens on 127.0.0.1 only and does the real work the app's callers expect:
 *
 * - The relay (port [StandInRelay.port]): HTTPS with its own Meet CA and a server certificate
 *   for "localhost", the name its invites carry; a client certificate from that CA is required,
 *   as RelayClient presents it. Every answer is a JSON object ({error} on failure, 426
 *   {code:"update_required"} and 503 {code:"standby", active} when switched so).
 *   POST /v1/enroll, GET /v1/enroll/status (held open while the request waits),
 *   GET /v1/admin/pending, POST /v1/admin/decide, GET /v1/app/release.
 * - The organization's web front (port [StandInRelay.webPort]), certified by [stubs.PublicTrust]
 *   as a public site is: POST /meet/api/signin (password sign-in answering with an invite code)
 *   and a plain SSO service, GET /v1/sso/providers, POST /v1/sso/begin, GET /v1/sso/idp (the
 *   identity provider's page, which signs in a person the organization knows and returns to
 *   the app), POST /v1/sso/finish, GET /v1/sso/status.
 *
 * In-process, the organizer's side: [invite] and [code] mint invites for a person, [admin]
 * makes an administrator's device certificate, [user] a password sign-in account, [person] a
 * person the identity provider knows; [release], [updateRequired] and [standby] set what the
 * relay answers. Start one with StandInRelay() and stop it with close().
 */
package stubs.relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.GeneralName
import stubs.Pki
import stubs.PublicTrust

class StandInRelay(val organization: String = "Example Org", val ssoOrg: String = "example") : Closeable {
    private val caKey: KeyPair = Pki.ecKeyPair()
    private val caName = X500Name("CN=$organization Meet CA")
    /** The Meet CA: the relay's certificate, the invites' seeds and every device certificate. */
    val ca: X509Certificate = Pki.authority(caName.toString(), caKey)
    val caSHA256: String get() = Pki.hex(Pki.sha256(ca.encoded))
    /** The relay's name in invites, and where it is reached. */
    val server = "localhost"
    val address = "127.0.0.1"

    @Volatile var release: Map<String, Any>? = null
    @Volatile var updateRequired: String? = null
    @Volatile var standby: String? = null

    private class Seed(val name: String, val email: String, val origin: String, val auto: Boolean) { var used = false }
    private class Enrolment(val id: String, val seed: Seed, val csr: Pki.Request, val label: String, val origin: String,
                            val chain: Boolean, val ts: Double) {
        var state = "pending"; var reason = ""; var cert: X509Certificate? = null
    }
    private class User(val password: String, val name: String, val email: String, val approval: String)
    private class SignOn(val csr: Pki.Request, val vhash: String, val done: String) { var c: String? = null; var cert: X509Certificate? = null }
    private class Refusal(val status: Int, message: String, val fields: Map<String, Any?> = emptyMap()) : Exception(message)
    private class Redirect(val location: String) : Exception(location)
    private class Exchange(val method: String, val path: String, val query: Map<String, String>, val body: Map<String, Any?>, val peer: X509Certificate?)

    private val lock = java.lang.Object()
    private val seeds = HashMap<String, Seed>()
    private val requests = ArrayList<Enrolment>()
    private val admins = HashSet<String>()
    private val users = HashMap<String, User>()
    private val people = HashMap<String, String>()
    private val signOns = HashMap<String, SignOn>()
    @Volatile private var closed = false
    private val provider = mapOf("id" to "stand-in", "name" to "Stand-in sign-in", "kind" to "keycloak")

    private val threads = Executors.newCachedThreadPool { Thread(it, "stand-in-relay").apply { isDaemon = true } }
    private val relay = serve(caKey.private, ca, caName, true, ::relayRoute)
    private val web = serve(PublicTrust.key.private, PublicTrust.root, X500Name(PublicTrust.root.subjectX500Principal.name), false, ::webRoute)
    val port: Int get() = relay.address.port
    val webPort: Int get() = web.address.port
    val webURL: String get() = "https://$server:$webPort"

    // ── The organizer's side ──────────────────────────────────────────────────────────────

    /** An invite for [name] <[email]>: v3 with its seed in the clear, or, with a
     *  [passphrase], v2 with the seed sealed in a PKCS#12. */
    fun invite(name: String, email: String, passphrase: String? = null, origin: String = "organizer"): ByteArray =
        synchronized(lock) { inviteFor(name, email, passphrase, origin, auto = false) }

    /** The pasteable code of an invite. */
    fun code(invite: ByteArray): String = "LMJ1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(invite)

    /** A device certificate for an administrator, and its key. */
    fun admin(name: String, email: String): Pair<PrivateKey, X509Certificate> = synchronized(lock) {
        admins += email; people[email] = name
        val key = Pki.ecKeyPair()
        key.private to Pki.issue(subject(name, email), key.public, caName, caKey.private,
            Pki.leaf(listOf(GeneralName(GeneralName.rfc822Name, email),
                GeneralName(GeneralName.uniformResourceIdentifier, "urn:lucid-meet:device:" + Pki.randomHex(8)))))
    }

    /** A password sign-in account; [approval] "auto" has its devices signed without an admin. */
    fun user(username: String, password: String, name: String, email: String, approval: String = "queue") =
        synchronized(lock) { users[username] = User(password, name, email, approval); people[email] = name }

    /** A person the organization's identity provider knows. */
    fun person(name: String, email: String) = synchronized(lock) { people[email] = name }

    override fun close() {
        closed = true
        synchronized(lock) { lock.notifyAll() }
        relay.stop(0); web.stop(0); threads.shutdownNow()
    }

    private fun subject(name: String, email: String): X500Name =
        X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, name).addRDN(BCStyle.EmailAddress, email).build()

    private fun inviteFor(name: String, email: String, passphrase: String?, origin: String, auto: Boolean): ByteArray {
        val token = Pki.randomHex(16)
        val key = Pki.ecKeyPair()
        val cert = Pki.issue(subject(name, email), key.public, caName, caKey.private,
            Pki.leaf(listOf(GeneralName(GeneralName.rfc822Name, email),
                GeneralName(GeneralName.uniformResourceIdentifier, "urn:lucid-meet:enroll:$token"))), days = 7)
        seeds[token] = Seed(name, email, origin, auto)
        people[email] = name
        val b64 = Base64.getEncoder()
        val doc = linkedMapOf<String, Any?>("kind" to "lucid-meet-invite", "v" to if (passphrase == null) 3 else 2,
            "name" to name, "email" to email, "origin" to origin,
            "relay" to mapOf("server" to server, "port" to port, "address" to address))
        if (passphrase == null) {
            doc["seed_cert"] = b64.encodeToString(cert.encoded)
            doc["seed_key"] = b64.encodeToString(key.private.encoded)
            doc["ca"] = b64.encodeToString(ca.encoded)
        } else {
            val p12 = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, null) }
            p12.setKeyEntry("seed", key.private, passphrase.toCharArray(), arrayOf(cert, ca))
            doc["seed_p12"] = b64.encodeToString(ByteArrayOutputStream().also { p12.store(it, passphrase.toCharArray()) }.toByteArray())
        }
        return JsonText.text(doc).toByteArray()
    }

    // ── The relay ─────────────────────────────────────────────────────────────────────────

    private fun relayRoute(x: Exchange): Map<String, Any?> {
        updateRequired?.let { throw Refusal(426, it, mapOf("code" to "update_required")) }
        standby?.let { throw Refusal(503, "This relay node is on standby.", mapOf("code" to "standby", "active" to it)) }
        val peer = x.peer ?: throw Refusal(401, "A client certificate is needed.")
        return when ("${x.method} ${x.path}") {
            "POST /v1/enroll" -> enroll(peer, x.body)
            "GET /v1/enroll/status" -> status(peer, x.query)
            "GET /v1/admin/pending" -> pending(peer)
            "POST /v1/admin/decide" -> decide(peer, x.body)
            "GET /v1/app/release" -> release ?: emptyMap()
            else -> throw Refusal(404, "No such endpoint.")
        }
    }

    private fun seedOf(peer: X509Certificate): Seed =
        Pki.names(peer, 6).firstOrNull { it.startsWith("urn:lucid-meet:enroll:") }
            ?.let { seeds[it.removePrefix("urn:lucid-meet:enroll:")] }
            ?: throw Refusal(403, "Only an invite's certificate can ask to join.")

    private fun adminOf(peer: X509Certificate) {
        val device = Pki.names(peer, 6).any { it.startsWith("urn:lucid-meet:device:") }
        if (!device || Pki.names(peer, 1).firstOrNull() !in admins) throw Refusal(403, "Only an administrator can do this.")
    }

    private fun enroll(peer: X509Certificate, body: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        val seed = seedOf(peer)
        val csr = request(body["csr_pem"])
        if (csr.email != seed.email) throw Refusal(403, "The certificate request is not for this invite's person.")
        // The invite's holder signs the request: lucid-meet-proof/1|enroll|sha256(csr)|ts.
        val ts = fresh(body["ts"])
        proven(peer.publicKey, "lucid-meet-proof/1|enroll|${csr.sha256Hex}|$ts".toByteArray(), body["proof"])
        requests.firstOrNull { it.csr.sha256Hex == csr.sha256Hex }?.let { return answer(it) }
        if (seed.used) throw Refusal(403, "This invite was already used.")
        seed.used = true
        val e = Enrolment(Pki.randomHex(16), seed, csr, body["label"] as? String ?: "", body["origin"] as? String ?: seed.origin,
            (body["chain"] as? Number)?.toInt() == 1, System.currentTimeMillis() / 1000.0)
        requests += e
        if (seed.auto) sign(e)
        answer(e)
    }

    private fun answer(e: Enrolment): Map<String, Any?> = when (e.state) {
        "signed" -> mapOf("state" to "signed", "cert_pem" to Pki.pem(e.cert!!), "chain_pem" to "", "issuer" to organization)
        "refused" -> mapOf("state" to "refused", "reason" to e.reason, "issuer" to organization)
        else -> mapOf("state" to "pending", "check_code" to Pki.checkCode(e.csr.spki), "issuer" to organization)
    }

    private fun status(peer: X509Certificate, q: Map<String, String>): Map<String, Any?> = synchronized(lock) {
        val seed = seedOf(peer)
        val e = requests.firstOrNull { it.seed === seed && it.csr.sha256Hex == q["csr_sha256"] }
            ?: throw Refusal(404, "No such request.")
        val until = System.currentTimeMillis() + 1000 * (q["wait"]?.toLongOrNull() ?: 0).coerceIn(0, 30)
        while (e.state == "pending" && !closed) {
            val left = until - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
        }
        answer(e)
    }

    private fun pending(peer: X509Certificate): Map<String, Any?> = synchronized(lock) {
        adminOf(peer)
        mapOf("items" to requests.filter { it.state == "pending" }.map {
            mapOf("kind" to "enroll", "id" to it.id, "principal" to it.seed.email, "name" to it.seed.name,
                "device_label" to it.label, "origin" to it.origin, "check_code" to Pki.checkCode(it.csr.spki),
                "csr_sha256" to it.csr.sha256Hex, "chain" to it.chain, "ts" to it.ts)
        })
    }

    private fun decide(peer: X509Certificate, body: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        adminOf(peer)
        val e = requests.firstOrNull { body["kind"] == "enroll" && it.id == body["id"] } ?: throw Refusal(404, "No such request.")
        if (e.state != "pending") throw Refusal(409, "This request was already decided.")
        if (body["approve"] == true) {
            if (!e.chain) throw Refusal(409, "Approve this request on the issuer PC.")
            sign(e)
        } else {
            e.state = "refused"; e.reason = (body["reason"] as? String)?.trim().orEmpty()
        }
        lock.notifyAll()
        mapOf("ok" to true)
    }

    private fun sign(e: Enrolment) { e.cert = issueFor(e.csr); e.state = "signed"; lock.notifyAll() }

    /** A device certificate for a request: its subject and the names it asks for, plus [extra]. */
    private fun issueFor(csr: Pki.Request, vararg extra: GeneralName): X509Certificate =
        Pki.issue(csr.subject, csr.publicKey, caName, caKey.private, Pki.leaf(csr.names + extra))

    // ── The organization's web front: password sign-in and SSO ───────────────────────────

    private fun webRoute(x: Exchange): Map<String, Any?> = when ("${x.method} ${x.path}") {
        "POST /meet/api/signin" -> signIn(x.body)
        "GET /v1/sso/providers" ->
            if (x.query["org"] == ssoOrg) mapOf("providers" to listOf(provider)) else throw Refusal(404, "No such organization.")
        "POST /v1/sso/begin" -> ssoBegin(x.body)
        "GET /v1/sso/idp" -> ssoPage(x.query)
        "POST /v1/sso/finish" -> ssoFinish(x.body)
        "GET /v1/sso/status" -> ssoStatus(x.query)
        else -> throw Refusal(404, "No such endpoint.")
    }

    private fun signIn(body: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        val u = users[body["username"] as? String]?.takeIf { it.password == body["password"] }
            ?: throw Refusal(401, "The username or password is wrong.")
        val invite = inviteFor(u.name, u.email, null, "signin", auto = u.approval == "auto")
        mapOf("ok" to true, "code" to code(invite), "name" to organization, "approval" to u.approval)
    }

    private fun ssoBegin(b: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        if (b["org"] != ssoOrg) throw Refusal(404, "No such organization.")
        val csr = request(b["csr_pem"])
        val idp = b["provider"] as? String ?: ""
        if (idp.isNotEmpty() && idp != provider["id"]) throw Refusal(400, "No such identity provider.")
        val ts = fresh(b["ts"])
        proven(csr.publicKey, if (idp.isEmpty()) lp("lucid-meet-sso-begin-v1", csr.sha256Hex, ts)
            else lp("lucid-meet-sso-begin-v2", csr.sha256Hex, ssoOrg, idp, ts), b["proof"])
        val vhash = (b["vhash"] as? String)?.takeIf { Pki.unhex(it)?.size == 32 } ?: throw Refusal(400, "vhash is missing.")
        val done = b["done_uri"] as? String
        if (done != "lucidmeet-sso://done") throw Refusal(400, "done_uri must be lucidmeet-sso://done.")
        val req = Pki.randomHex(16)
        signOns[req] = SignOn(csr, vhash, done)
        mapOf("req" to req, "url" to "$webURL/v1/sso/idp?req=$req")
    }

    /** The identity provider's page: a person the organization knows is signed in and sent back. */
    private fun ssoPage(q: Map<String, String>): Nothing = synchronized(lock) {
        val s = signOns[q["req"]] ?: throw Refusal(404, "No such sign-in.")
        if (s.csr.email !in people) throw Refusal(403, "${s.csr.email} cannot sign in here.")
        val c = Pki.randomHex(16).also { s.c = it }
        throw Redirect("${s.done}?req=${q["req"]}&c=$c")
    }

    private fun ssoFinish(b: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        val req = b["req"] as? String ?: ""
        val s = signOns[req] ?: throw Refusal(404, "No such sign-in.")
        val c = b["c"] as? String
        if (s.c == null || c != s.c) throw Refusal(403, "The sign-in did not finish at the identity provider.")
        val v = (b["v"] as? String)?.let { Pki.unhex(it) }
        if (v == null || Pki.hex(Pki.sha256(v)) != s.vhash) throw Refusal(403, "The sign-in's secret does not match.")
        proven(s.csr.publicKey, lp("lucid-meet-sso-finish-v1", req, s.c!!, fresh(b["ts"])), b["proof"])
        // The identity provider vouched for the person, so this phone's certificate is issued now.
        if (s.cert == null) s.cert = issueFor(s.csr, GeneralName(GeneralName.uniformResourceIdentifier, "urn:lucid-meet:via:sso"))
        mapOf("state" to "signed")
    }

    private fun ssoStatus(q: Map<String, String>): Map<String, Any?> = synchronized(lock) {
        val req = q["req"] ?: ""
        val s = signOns[req] ?: throw Refusal(404, "No such sign-in.")
        proven(s.csr.publicKey, lp("lucid-meet-sso-status-v1", req, fresh(q["ts"]?.toLongOrNull())), q["proof"])
        val cert = s.cert ?: return mapOf("state" to "pending")
        mapOf("state" to "signed", "cert_pem" to Pki.pem(cert), "chain_pem" to Pki.pem(ca))
    }

    // ── Checks ───────────────────────────────────────────────────────────────────────────

    private fun request(pem: Any?): Pki.Request =
        (pem as? String)?.let { Pki.unpem(it, "CERTIFICATE REQUEST") }?.let { runCatching { Pki.Request(it) }.getOrNull() }
            ?.takeIf { it.valid } ?: throw Refusal(400, "The certificate request is not valid.")

    private fun fresh(ts: Any?): Long {
        val t = (ts as? Number)?.toLong() ?: throw Refusal(400, "ts is missing.")
        if (abs(System.currentTimeMillis() / 1000 - t) > 300) throw Refusal(403, "The request's time is off.")
        return t
    }

    private fun proven(key: java.security.PublicKey, message: ByteArray, proof: Any?) {
        val sig = (proof as? String)?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
        if (sig == null || !Pki.verify(key, message, sig)) throw Refusal(403, "The proof does not verify.")
    }

    /** Length-prefixed fields (4-byte big-endian length each); a Long is 8 bytes big-endian. */
    private fun lp(vararg fields: Any): ByteArray {
        val parts = fields.map { if (it is Long) ByteBuffer.allocate(8).putLong(it).array() else (it as String).toByteArray() }
        return ByteBuffer.allocate(parts.sumOf { 4 + it.size }).apply { parts.forEach { putInt(it.size); put(it) } }.array()
    }

    // ── HTTPS ────────────────────────────────────────────────────────────────────────────

    private fun serve(issuerKey: PrivateKey, issuer: X509Certificate, issuerName: X500Name, clientAuth: Boolean,
                      route: (Exchange) -> Map<String, Any?>): HttpsServer {
        val key = Pki.ecKeyPair()
        val cert = Pki.issue(X500Name("CN=$server"), key.public, issuerName, issuerKey, Pki.leaf(listOf(
            GeneralName(GeneralName.dNSName, server), GeneralName(GeneralName.iPAddress, address)), server = true))
        val password = "stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, null); setKeyEntry("server", key.private, password, arrayOf(cert, issuer)) }
        val trust = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, null); setCertificateEntry("meet-ca", ca) }
        // The JVM's first TLS provider (Robolectric puts Conscrypt first, as on a phone).
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
        return HttpsServer.create(InetSocketAddress(InetAddress.getByName(address), 0), 0).apply {
            httpsConfigurator = object : HttpsConfigurator(ssl) {
                override fun configure(params: HttpsParameters) {
                    params.setSSLParameters(ssl.defaultSSLParameters.apply { needClientAuth = clientAuth })
                }
            }
            executor = threads
            createContext("/") { handle(it, route) }
            start()
        }
    }

    private fun handle(ex: HttpExchange, route: (Exchange) -> Map<String, Any?>) {
        val (status, answer) = try {
            val peer = try { (ex as HttpsExchange).sslSession.peerCertificates.firstOrNull() as? X509Certificate } catch (e: Exception) { null }
            val raw = ex.requestBody.readBytes()
            @Suppress("UNCHECKED_CAST")
            val body = if (raw.isEmpty()) emptyMap() else JsonText.parse(raw) as? Map<String, Any?> ?: throw Refusal(400, "The body is not a JSON object.")
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            200 to route(Exchange(ex.requestMethod, ex.requestURI.path, query, body, peer))
        } catch (r: Redirect) {
            ex.responseHeaders.set("Location", r.location); ex.sendResponseHeaders(302, -1); ex.close(); return
        } catch (r: Refusal) {
            r.status to (mapOf("error" to r.message) + r.fields)
        } catch (e: Exception) {
            400 to mapOf("error" to (e.message ?: e.toString()))
        }
        val bytes = JsonText.text(answer).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** JSON text to and from plain maps, lists and values. */
internal object JsonText {
    fun text(v: Any?): String = element(v).toString()
    fun parse(data: ByteArray): Any? = value(Json.parseToJsonElement(data.decodeToString()))

    private fun element(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is String -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k as String to element(x) })
        is List<*> -> JsonArray(v.map(::element))
        else -> throw IllegalArgumentException("not JSON: $v")
    }

    private fun value(e: JsonElement): Any? = when (e) {
        is JsonNull -> null
        is JsonObject -> e.mapValues { value(it.value) }
        is JsonArray -> e.map(::value)
        is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull
    }
}
