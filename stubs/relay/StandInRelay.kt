/*
 * Stand-in for the organization's relay and its sign-in services, for the tests (not part of
 * the app). It listens on 127.0.0.1 only and does the real work the app's callers expect:
 *
 * - The relay (port [StandInRelay.port]): HTTPS with its own Meet CA and a server certificate
 *   for "localhost", the name its invites carry; a client certificate from that CA is required,
 *   as RelayClient presents it. Every answer is a JSON object ({error} on failure, 426
 *   {code:"update_required"} and 503 {code:"standby", active} when switched so).
 *   POST /v1/enroll, GET /v1/enroll/status (held open while the request waits),
 *   GET /v1/admin/pending, POST /v1/admin/decide, GET /v1/app/release; and, for enrolled
 *   devices, the session: POST /v1/hello, GET /v1/inbox (each session's queued events, held
 *   open while there are none), POST /v1/activity, /v1/presence and /v1/bye, with the people of
 *   the organization and their devices online; call invites between people (POST /v1/invite,
 *   /v1/invite/settle); an administrator's person invites (POST /v1/admin/invite) and invites
 *   for another device of one's own, approved as admin items of kind "seed" (POST
 *   /v1/devices/invite, GET /v1/devices/invite/status); and a plain phone carrier for the
 *   accounts given a line, which keeps the texts sent (POST /v1/sms/send, GET /v1/sms/threads,
 *   GET /v1/sms/history, POST /v1/sms/read) and the calls placed (POST /v1/phone/call).
 * - The organization's web front (port [StandInRelay.webPort]), certified by [stubs.PublicTrust]
 *   as a public site is: POST /meet/api/signin (password sign-in answering with an invite code)
 *   and a plain SSO service, GET /v1/sso/providers, POST /v1/sso/begin, GET /v1/sso/idp (the
 *   identity provider's page, which signs in a person the organization knows and returns to
 *   the app), POST /v1/sso/finish, GET /v1/sso/status.
 *
 * In-process, the organizer's side: [invite] and [code] mint invites for a person, [admin]
 * makes an administrator's device certificate, [user] a password sign-in account, [person] a
 * person the identity provider knows, [phoneLine] a phone line for a person (the organization's chat terms, which
 * every hello carries, are set on its E2EERelay part: orgPolicy, app, archive, keepsAIHistory, holds, historyShare); [release],
 * [updateRequired] and [standby] set what the relay answers. Start one with StandInRelay() and stop it with close().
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
import java.security.PublicKey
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
    private class Exchange(val method: String, val path: String, val query: Map<String, String>, val body: Map<String, Any?>, val peer: X509Certificate?,
                           val raw: ByteArray = ByteArray(0))
    /** One device's session, with its events queued for the inbox. */
    private class Session(val id: String, val principal: String, val device: String) {
        var label = ""; var client = ""; var active = false; var room = ""; var recording = false
        var seq = 0L; val queue = ArrayList<Map<String, Any?>>()
    }
    private class CallInvite(val id: String, val from: String, val to: String, val room: String, val event: Map<String, Any?>) { var how = "" }
    private class SeedRequest(val id: String, val principal: String, val name: String, val label: String, val csr: Pki.Request, val ts: Double) {
        var state = "pending"; var reason = ""; var cert: X509Certificate? = null
    }
    private class Line(val number: String, val out: Boolean, val sms: Boolean)
    private class Text(val id: String, val line: String, val number: String, val dir: String, val text: String, val ts: Double) { var read = dir == "out" }
    /** A call the carrier placed: from [line] to [to], bridged into [room]. */
    class PlacedCall(val line: String, val to: String, val room: String)

    private val lock = java.lang.Object()
    private val seeds = HashMap<String, Seed>()
    private val requests = ArrayList<Enrolment>()
    private val admins = HashSet<String>()
    private val users = HashMap<String, User>()
    private val people = HashMap<String, String>()
    private val signOns = HashMap<String, SignOn>()
    private val sessions = LinkedHashMap<String, Session>()
    private val lastSeen = HashMap<String, Double>()
    private val calls = ArrayList<CallInvite>()
    private val seedRequests = ArrayList<SeedRequest>()
    private val lines = HashMap<String, Line>()
    private val texts = ArrayList<Text>()
    private val placed = ArrayList<PlacedCall>()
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
        key.private to certify(name, email, key.public, "urn:lucid-meet:device:" + Pki.randomHex(8))
    }

    /** A device certificate from the Meet CA for [key], naming [email] and the [uris]. */
    internal fun certify(name: String, email: String, key: PublicKey, vararg uris: String): X509Certificate =
        Pki.issue(subject(name, email), key, caName, caKey.private,
            Pki.leaf(listOf(GeneralName(GeneralName.rfc822Name, email)) + uris.map { GeneralName(GeneralName.uniformResourceIdentifier, it) }))

    /** A password sign-in account; [approval] "auto" has its devices signed without an admin. */
    fun user(username: String, password: String, name: String, email: String, approval: String = "queue") =
        synchronized(lock) { users[username] = User(password, name, email, approval); people[email] = name }

    /** A person the organization's identity provider knows. */
    fun person(name: String, email: String) = synchronized(lock) { people[email] = name }

    /** A phone line [number] for [email]'s account, calling out and texting as allowed. */
    fun phoneLine(email: String, number: String, out: Boolean = true, sms: Boolean = true) =
        synchronized(lock) { lines[email] = Line(number, out, sms) }

    /** The calls the carrier has placed, oldest first. */
    val placedCalls: List<PlacedCall> get() = synchronized(lock) { placed.toList() }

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
        // The CRL is public: it is the one answer to a connection without a client certificate.
        val peer = x.peer ?: if ("${x.method} ${x.path}" == "GET /v1/crl") return parts.firstNotNullOf { it.answer(RelayCall(x.method, x.path, x.query, x.body, "", "")) }
            else throw Refusal(401, "A client certificate is needed.")
        return when ("${x.method} ${x.path}") {
            "POST /v1/enroll" -> enroll(peer, x.body)
            "GET /v1/enroll/status" -> status(peer, x.query)
            "GET /v1/admin/pending" -> pending(peer)
            "POST /v1/admin/decide" -> decide(peer, x.body)
            "GET /v1/app/release" -> release ?: emptyMap()
            "POST /v1/hello" -> hello(peer, x.body)
            "GET /v1/inbox" -> inbox(peer, x.query)
            "POST /v1/activity" -> activity(peer, x.body)
            "POST /v1/presence" -> presence(peer, x.body)
            "POST /v1/bye" -> bye(peer, x.body)
            "POST /v1/invite" -> invite(peer, x.body)
            "POST /v1/invite/settle" -> settle(peer, x.body)
            "POST /v1/admin/invite" -> adminInvite(peer, x.body)
            "POST /v1/devices/invite" -> deviceInvite(peer, x.body)
            "GET /v1/devices/invite/status" -> deviceInviteStatus(peer, x.query)
            "POST /v1/sms/send" -> smsSend(peer, x.body)
            "GET /v1/sms/threads" -> smsThreads(peer, x.query)
            "GET /v1/sms/history" -> smsHistory(peer, x.query)
            "POST /v1/sms/read" -> smsRead(peer, x.body)
            "POST /v1/phone/call" -> phoneCall(peer, x.body)
            else -> deviceOf(peer).let { (email, device) ->
                val call = RelayCall(x.method, x.path, x.query, x.body, email, device, x.raw)
                parts.firstNotNullOfOrNull { it.answer(call) }
            } ?: throw Refusal(404, "No such endpoint.")
        }
    }

    // ── The other parts' routes (each part in a file of its own beside this one) ────────

    /** The app's other parts' endpoints, asked in turn for a path this file does not answer. */
    internal val parts: List<RelayPart> = listOf(ChatRelay(this), E2EERelay(this), CallRelay(this), DocsRelay(this), PushRelay(this))

    /** Ends the request with an error answer `{error}` and [status]. */
    internal fun refuse(status: Int, message: String, fields: Map<String, Any?> = emptyMap()): Nothing =
        throw Refusal(status, message, fields)

    /** Queues [event] for the inbox of every session of [principal] (but [exceptDevice]'s). */
    internal fun sendTo(principal: String, event: Map<String, Any?>, exceptDevice: String? = null) = synchronized(lock) {
        sessions.values.filter { it.principal == principal && it.device != exceptDevice }.forEach { push(it, event) }
    }

    /** The devices of [principal] that have a session. */
    internal fun devicesOf(principal: String): List<String> = synchronized(lock) {
        sessions.values.filter { it.principal == principal }.map { it.device }.distinct()
    }

    /** The display name of [principal]. */
    internal fun displayName(principal: String): String = synchronized(lock) { nameOf(principal) }

    companion object {
        /** A part's answer holding a ByteArray under this key is sent as those bytes, not as JSON. */
        internal const val RAW_BODY = "\u0000raw"
    }

    /** Signs [data] with the Meet CA's key (ECDSA with SHA-256), as the organization signs its policies. */
    internal fun signAsCA(data: ByteArray): ByteArray = Pki.sign(caKey.private, data)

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
        if (seed.auto) sign(e) else toAdmins(mapOf("type" to "admin"))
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
        } + seedRequests.filter { it.state == "pending" }.map {
            mapOf("kind" to "seed", "id" to it.id, "principal" to it.principal, "name" to it.name,
                "device_label" to it.label, "origin" to "device", "check_code" to "",
                "csr_sha256" to it.csr.sha256Hex, "chain" to true, "ts" to it.ts)
        })
    }

    private fun decide(peer: X509Certificate, body: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        adminOf(peer)
        if (body["kind"] == "seed") return decideSeed(body)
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

    // ── Sessions, presence and the inbox ─────────────────────────────────────────────────

    private fun now() = System.currentTimeMillis() / 1000.0

    /** The person and device an enrolled device's certificate names. */
    private fun deviceOf(peer: X509Certificate): Pair<String, String> {
        val device = Pki.names(peer, 6).firstOrNull { it.startsWith("urn:lucid-meet:device:") }
        val email = Pki.names(peer, 1).firstOrNull()
        if (device == null || email == null) throw Refusal(403, "Only an enrolled device can do this.")
        return email to device.removePrefix("urn:lucid-meet:device:")
    }

    /** The open session [id] of the device [peer]. */
    private fun sessionOf(peer: X509Certificate, id: Any?): Session {
        val (email, device) = deviceOf(peer)
        return sessions[id as? String]?.takeIf { it.principal == email && it.device == device }
            ?: throw Refusal(404, "No such session.")
    }

    private fun nameOf(email: String) = people[email] ?: email

    private fun push(s: Session, event: Map<String, Any?>) {
        s.seq += 1
        s.queue += event + ("seq" to s.seq)
        lock.notifyAll()
    }

    private fun pushTo(email: String, event: Map<String, Any?>) =
        sessions.values.filter { it.principal == email }.forEach { push(it, event) }

    private fun toAdmins(event: Map<String, Any?>) =
        sessions.values.filter { it.principal in admins }.forEach { push(it, event) }

    /** What the person's devices tell: available at a screen, busy in a room, else away. */
    private fun viewOf(email: String): Map<String, Any?> {
        val on = sessions.values.filter { it.principal == email }
        val availability = when {
            on.isEmpty() -> "offline"
            on.any { it.room.isNotEmpty() } -> "busy"
            on.any { it.active } -> "available"
            else -> "away"
        }
        val activity = when {
            on.any { it.recording } -> "in_meeting"
            on.any { it.room.isNotEmpty() } -> "in_call"
            else -> availability
        }
        return mapOf("availability" to availability, "activity" to activity)
    }

    private fun personOf(email: String): Map<String, Any?> {
        val on = sessions.values.filter { it.principal == email }
        return mapOf("principal" to email, "name" to nameOf(email), "online" to on.isNotEmpty(),
            "room" to (on.firstOrNull { it.room.isNotEmpty() }?.room ?: ""),
            "devices" to on.map { mapOf("device" to it.device, "label" to it.label, "room" to it.room) },
            "last_seen" to (lastSeen[email] ?: 0.0),
            "presence" to when { on.isEmpty() -> "offline"; on.any { it.active } -> "available"; else -> "away" },
            "mobile" to (on.isNotEmpty() && on.all { it.client.startsWith("android/") }),
            "view" to viewOf(email))
    }

    /** Everyone's sessions hear how [email] is now. */
    private fun announce(email: String) {
        lastSeen[email] = now()
        val event = mapOf("type" to "presence", "person" to personOf(email))
        sessions.values.forEach { push(it, event) }
    }

    /** Opens a device's session (one per device; `resume` keeps the old one and its queue). */
    private fun hello(peer: X509Certificate, b: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        val (email, device) = deviceOf(peer)
        val s = sessions[b["resume"] as? String]?.takeIf { it.principal == email && it.device == device }
            ?: Session(Pki.randomHex(16), email, device).also { n ->
                sessions.values.removeAll { it.principal == email && it.device == device }
                sessions[n.id] = n
            }
        s.label = b["label"] as? String ?: ""
        s.client = b["client"] as? String ?: ""
        s.active = b["active"] == true
        s.room = b["room"] as? String ?: ""
        s.recording = b["recording"] == true
        announce(email)
        val line = lines[email]
        mapOf("session" to s.id,
            "you" to mapOf("principal" to email, "name" to nameOf(email), "device" to device, "label" to s.label,
                "phone_line" to line?.number, "phone_out" to (line?.out == true), "phone_sms" to (line?.sms == true)),
            "admin" to (email in admins),
            "push" to true,
            "people" to people.keys.sorted().map(::personOf),
            "invites" to calls.filter { it.to == email && it.how.isEmpty() }.map { it.event },
            "view" to viewOf(email)) + parts.filterIsInstance<E2EERelay>().single().hello()
    }

    /** The session's events after `after` (those up to it are dropped), held open up to `wait` s. */
    private fun inbox(peer: X509Certificate, q: Map<String, String>): Map<String, Any?> = synchronized(lock) {
        val s = sessionOf(peer, q["session"])
        val after = q["after"]?.toLongOrNull() ?: 0
        s.queue.removeAll { (it["seq"] as Long) <= after }
        val until = System.currentTimeMillis() + 1000 * (q["wait"]?.toLongOrNull() ?: 0).coerceIn(0, 30)
        while (s.queue.isEmpty() && !closed && sessions[s.id] === s) {
            val left = until - System.currentTimeMillis()
            if (left <= 0) break
            lock.wait(left)
        }
        if (sessions[s.id] !== s) throw Refusal(404, "No such session.")
        mapOf("events" to s.queue.toList())
    }

    private fun activity(peer: X509Certificate, b: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        val s = sessionOf(peer, b["session"])
        s.active = b["active"] == true
        announce(s.principal)
        viewOf(s.principal)
    }

    private fun presence(peer: X509Certificate, b: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        val s = sessionOf(peer, b["session"])
        s.room = b["room"] as? String ?: ""
        s.recording = b["recording"] == true
        announce(s.principal)
        mapOf("ok" to true)
    }

    private fun bye(peer: X509Certificate, b: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        val s = sessionOf(peer, b["session"])
        sessions.remove(s.id)
        announce(s.principal)
        mapOf("ok" to true)
    }

    // ── Call invites ─────────────────────────────────────────────────────────────────────

    /** Invites people into a room (a new one when none is named): each gets an invite event. */
    private fun invite(peer: X509Certificate, b: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        val s = sessionOf(peer, b["session"])
        val to = (b["to"] as? List<*>).orEmpty().filterIsInstance<String>().filter { it != s.principal }.distinct()
        if (to.isEmpty()) throw Refusal(400, "Nobody to invite.")
        to.firstOrNull { it !in people }?.let { throw Refusal(404, "$it is not in this organization.") }
        val room = (b["room"] as? String)?.trim()?.lowercase()?.ifEmpty { null } ?: ("r-" + Pki.randomHex(4))
        val host = b["host"] as? Map<*, *>
        val ids = to.map { p ->
            val id = Pki.randomHex(8)
            val event = linkedMapOf<String, Any?>("type" to "invite", "id" to id, "from" to s.principal,
                "from_name" to nameOf(s.principal), "room" to room, "ts" to now(), "kind" to "call", "others" to to.size - 1)
            if (host != null) event["host"] = host
            calls += CallInvite(id, s.principal, p, room, event)
            pushTo(p, event)
            id
        }
        mapOf("room" to room, "ids" to ids)
    }

    /** The invited person answered or declined: they, on every device, and the caller hear it. */
    private fun settle(peer: X509Certificate, b: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        val s = sessionOf(peer, b["session"])
        val how = b["how"] as? String
        if (how != "answered" && how != "declined") throw Refusal(400, "how is answered or declined.")
        val c = calls.firstOrNull { it.id == b["id"] && it.to == s.principal && it.how.isEmpty() }
            ?: throw Refusal(404, "No such invite.")
        c.how = how
        val event = mapOf("type" to "invite_settled", "id" to c.id, "how" to how, "room" to c.room,
            "by" to s.principal, "by_name" to nameOf(s.principal), "device" to s.device)
        pushTo(c.to, event)
        pushTo(c.from, event)
        mapOf("ok" to true)
    }

    // ── Person and device invites ────────────────────────────────────────────────────────

    /** A seed certificate for [csr], usable once for 7 days to enrol as [seed]'s person. */
    private fun seedFor(csr: Pki.Request, seed: Seed): X509Certificate {
        val token = Pki.randomHex(16)
        seeds[token] = seed
        people.putIfAbsent(seed.email, seed.name)
        return Pki.issue(csr.subject, csr.publicKey, caName, caKey.private, Pki.leaf(csr.names +
            GeneralName(GeneralName.uniformResourceIdentifier, "urn:lucid-meet:enroll:$token")), days = 7)
    }

    private fun seedAnswer(cert: X509Certificate): Map<String, Any?> =
        mapOf("state" to "signed", "cert_pem" to Pki.pem(cert), "chain_pem" to "", "expires" to cert.notAfter.time / 1000)

    /** An administrator invites a person: the seed its phone made is certified at once. */
    private fun adminInvite(peer: X509Certificate, b: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        adminOf(peer)
        val csr = request(b["csr_pem"])
        val email = (b["email"] as? String)?.trim()?.lowercase().orEmpty()
        if (!email.contains("@") || csr.email != email) throw Refusal(400, "The request is not for this email.")
        val name = (b["name"] as? String)?.trim().orEmpty().ifEmpty { csr.commonName }
        seedAnswer(seedFor(csr, Seed(name, email, "admin", auto = false)))
    }

    /** A person asks for an invite for another device of theirs; an administrator decides it. */
    private fun deviceInvite(peer: X509Certificate, b: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        val s = sessionOf(peer, b["session"])
        val csr = request(b["csr_pem"])
        if (csr.email != s.principal) throw Refusal(403, "The request is not for this account.")
        val r = SeedRequest(Pki.randomHex(16), s.principal, nameOf(s.principal), (b["label"] as? String)?.trim().orEmpty(), csr, now())
        seedRequests += r
        toAdmins(mapOf("type" to "admin"))
        seedState(r)
    }

    private fun deviceInviteStatus(peer: X509Certificate, q: Map<String, String>): Map<String, Any?> = synchronized(lock) {
        val s = sessionOf(peer, q["session"])
        seedState(seedRequests.firstOrNull { it.id == q["request"] && it.principal == s.principal } ?: throw Refusal(404, "No such request."))
    }

    private fun seedState(r: SeedRequest): Map<String, Any?> = when (r.state) {
        "signed" -> seedAnswer(r.cert!!) + ("request" to r.id)
        "refused" -> mapOf("state" to "refused", "reason" to r.reason, "request" to r.id)
        else -> mapOf("state" to "pending", "request" to r.id)
    }

    private fun decideSeed(body: Map<String, Any?>): Map<String, Any?> {
        val r = seedRequests.firstOrNull { it.id == body["id"] } ?: throw Refusal(404, "No such request.")
        if (r.state != "pending") throw Refusal(409, "This request was already decided.")
        if (body["approve"] == true) {
            r.cert = seedFor(r.csr, Seed(r.name, r.principal, "device", auto = false)); r.state = "signed"
        } else {
            r.state = "refused"; r.reason = (body["reason"] as? String)?.trim().orEmpty()
        }
        pushTo(r.principal, mapOf("type" to "device_invite", "request" to r.id, "state" to r.state))
        return mapOf("ok" to true)
    }

    // ── The phone carrier ────────────────────────────────────────────────────────────────

    private fun lineOf(s: Session, texting: Boolean): Line =
        lines[s.principal]?.takeIf { if (texting) it.sms else it.out }
            ?: throw Refusal(403, if (texting) "This account cannot send texts." else "This account cannot call phones.")

    private fun number(v: Any?): String =
        (v as? String)?.trim()?.takeIf { Regex("^\\+?[0-9]{3,15}$").matches(it) } ?: throw Refusal(400, "That is not a phone number.")

    private fun message(t: Text) = mapOf("id" to t.id, "dir" to t.dir, "text" to t.text, "ts" to t.ts,
        "status" to if (t.dir == "out") "sent" else "received")

    /** Sends a text; one to another line of the organization arrives there too. */
    private fun smsSend(peer: X509Certificate, b: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        val s = sessionOf(peer, b["session"])
        val line = lineOf(s, texting = true)
        val to = number(b["to"])
        val text = (b["text"] as? String)?.trim().orEmpty().ifEmpty { throw Refusal(400, "The text is empty.") }
        val t = Text(Pki.randomHex(8), line.number, to, "out", text, now()).also { texts += it }
        lines.entries.firstOrNull { it.value.number == to && it.value.sms }?.let { (email, _) ->
            val inbound = Text(Pki.randomHex(8), to, line.number, "in", text, t.ts).also { texts += it }
            pushTo(email, mapOf("type" to "sms", "number" to line.number, "message" to message(inbound)))
        }
        mapOf("message" to message(t))
    }

    private fun smsThreads(peer: X509Certificate, q: Map<String, String>): Map<String, Any?> = synchronized(lock) {
        val line = lineOf(sessionOf(peer, q["session"]), texting = true)
        mapOf("threads" to texts.filter { it.line == line.number }.groupBy { it.number }.map { (number, all) ->
            val last = all.maxBy { it.ts }
            mapOf("number" to number, "last" to mapOf("dir" to last.dir, "text" to last.text, "ts" to last.ts),
                "unread" to all.count { !it.read })
        })
    }

    private fun smsHistory(peer: X509Certificate, q: Map<String, String>): Map<String, Any?> = synchronized(lock) {
        val line = lineOf(sessionOf(peer, q["session"]), texting = true)
        val number = number(q["number"])
        mapOf("messages" to texts.filter { it.line == line.number && it.number == number }.sortedBy { it.ts }.map(::message))
    }

    /** Marks a thread read up to `ts`; the person's devices hear it. */
    private fun smsRead(peer: X509Certificate, b: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        val s = sessionOf(peer, b["session"])
        val line = lineOf(s, texting = true)
        val number = number(b["number"])
        val up = (b["ts"] as? Number)?.toDouble() ?: throw Refusal(400, "ts is missing.")
        texts.filter { it.line == line.number && it.number == number && it.ts <= up }.forEach { it.read = true }
        pushTo(s.principal, mapOf("type" to "read", "conv" to "sms:$number", "ts" to up))
        mapOf("ok" to true)
    }

    /** Places a call from the account's line, bridged into the room named (or a new one), where its leg is seated. */
    private fun phoneCall(peer: X509Certificate, b: Map<String, Any?>): Map<String, Any?> {
        val call = synchronized(lock) {
            val s = sessionOf(peer, b["session"])
            val line = lineOf(s, texting = false)
            val room = (b["room"] as? String)?.ifEmpty { null } ?: ("phone-" + Pki.randomHex(4))
            PlacedCall(line.number, number(b["to"]), room).also { placed += it }
        }
        parts.filterIsInstance<CallRelay>().single().phone(call.room, call.to)
        return mapOf("room" to call.room)
    }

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
                    params.setSSLParameters(ssl.defaultSSLParameters.apply { wantClientAuth = clientAuth })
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
            // A raw (octet-stream) body goes to the parts as its bytes.
            val bytes = ex.requestHeaders.getFirst("Content-Type")?.startsWith("application/octet-stream") == true
            @Suppress("UNCHECKED_CAST")
            val body = if (raw.isEmpty() || bytes) emptyMap() else JsonText.parse(raw) as? Map<String, Any?> ?: throw Refusal(400, "The body is not a JSON object.")
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            200 to route(Exchange(ex.requestMethod, ex.requestURI.path, query, body, peer, if (bytes) raw else ByteArray(0)))
        } catch (r: Redirect) {
            ex.responseHeaders.set("Location", r.location); ex.sendResponseHeaders(302, -1); ex.close(); return
        } catch (r: Refusal) {
            r.status to (mapOf("error" to r.message) + r.fields)
        } catch (e: Exception) {
            400 to mapOf("error" to (e.message ?: e.toString()))
        }
        val raw = answer[RAW_BODY] as? ByteArray
        val bytes = raw ?: JsonText.text(answer).toByteArray()
        ex.responseHeaders.set("Content-Type", if (raw != null) "application/octet-stream" else "application/json")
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
