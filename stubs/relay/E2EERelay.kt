package stubs.relay

import com.selbelor.meet.call.E2EECertProfile
import com.selbelor.meet.chate2ee.ChatBundle
import com.selbelor.meet.chate2ee.OrgAIMapVerify
import com.selbelor.meet.chate2ee.OrgPolicyVerify
import com.selbelor.meet.chate2ee.P384
import com.selbelor.meet.chate2ee.SignerPolicySignature
import java.math.BigInteger
import java.security.PrivateKey
import java.security.interfaces.ECPublicKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import stubs.Pki
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.CRLReason
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers

/*
 * Stand-in for the organization's relay (test sources only): the endpoints for end-to-end encrypted chat: device keys, member logs, sealed history, the CRL, the organization's policy and AI map.
 *
 * - POST /v1/chat/devices publishes the caller's device bundle (its own device only; refused 403 "revoked" once the
 *   device's certificate is revoked); GET /v1/chat/devices?p=a,b ("me" for oneself) answers {devices}, newest per device.
 * - POST /v1/chat/keys keeps wraps (and share copies), each for its `to` device, and tells that person's devices
 *   ({type:"chat_keys"}); GET /v1/chat/keys?after&limit answers the caller's device's {wraps} with seq and rts (ms).
 * - POST /v1/chat/log appends {cid, entry}; a channel's `leave`, `remove`, `archive` and `unarchive` entries are
 *   applied to its members, who hear of them and of `link_app` / `unlink_app` (ChatRelay.logged). GET /v1/chat/log?cid&after answers {log}.
 * - GET /v1/dm/history?with, /v1/channels/history?id answer the sealed {messages} kept by [keep] (the chat part
 *   answers these paths first when it keeps plain history), less those past the organization's retention ([expired]).
 * - GET /v1/crl (also without a client certificate) answers the CA's CRL, DER, listing the devices [revoke]d.
 * - GET /v1/org/policy?sha256 answers {signed:{policy, sig, chain:[]}, signer_policy}, GET /v1/org/ai?org&sha256
 *   {signed:{map, sig, chain:[]}, signer_policy}, both signed by the Meet CA ([policy], [aiMap]).
 * - /v1/ai/allowed, /v1/ai/history (GET, POST), /v1/ai/history/delete (the row restamped, so that the person's other
 *   devices fetch it again), /v1/ai/audit: the person's sealed AI history.
 * - Every hello carries the organization's chat terms ([hello]): its signer policy and its own policies in force
 *   ([orgPolicy], [app], [archive]), and whether AI history is kept, legal holds apply and history may go between one's devices.
 */
internal class E2EERelay(private val relay: StandInRelay) : RelayPart {
    private class Row(val seq: Long, val to: String, val toDevice: String, val wrap: Map<String, Any?>, val rts: Long)
    private class Sealed(val id: String, val from: String, val scope: String, val target: String, val enc: Any?, val rts: Long)
    private class AIRow(val id: String, val from: String, val enc: Any?, var rts: Long) { val events = ArrayList<Map<String, Any?>>() }

    private val lock = Any()
    private val bundles = LinkedHashMap<String, Map<String, Any?>>()
    private val wraps = ArrayList<Row>()
    private val logs = HashMap<String, ArrayList<Map<String, Any?>>>()
    private val sealed = ArrayList<Sealed>()
    private val revoked = LinkedHashMap<BigInteger, Date>()
    private val policies = HashMap<String, Map<String, Any?>>()
    private val aiMaps = HashMap<String, Map<String, Any?>>()
    private val aiHistory = LinkedHashMap<String, AIRow>()
    private val audits = ArrayList<Map<String, Any?>>()
    private var signerPolicy: Map<String, Any?>? = null
    var aiAllowed = true
    @Volatile var keepsAIHistory = false
    @Volatile var holds = false
    @Volatile var historyShare = true
    /** How far (ms) the relay's clock has moved on past the process's, as days pass; for the retention it applies. */
    @Volatile var later = 0L
    private val inForce = ArrayList<String>()
    private var seq = 0L

    override fun answer(call: RelayCall): Map<String, Any?>? = when (call.route) {
        "GET /v1/crl" -> mapOf(StandInRelay.RAW_BODY to crl())
        "POST /v1/chat/devices" -> publish(call)
        "GET /v1/chat/devices" -> devices(call)
        "POST /v1/chat/keys" -> postKeys(call)
        "GET /v1/chat/keys" -> keys(call)
        "POST /v1/chat/log" -> postLog(call)
        "GET /v1/chat/log" -> log(call)
        "GET /v1/dm/history" -> history(call, "dm", call.query["with"])
        "GET /v1/channels/history" -> history(call, "channel", call.query["id"])
        "GET /v1/org/policy" -> signed(policies, call.query["sha256"])
        "GET /v1/org/ai" -> signed(aiMaps, call.query["sha256"])
        "GET /v1/ai/allowed" -> mapOf("allowed" to aiAllowed)
        "POST /v1/ai/history" -> aiPost(call)
        "POST /v1/ai/history/delete" -> aiDelete(call)
        "GET /v1/ai/history" -> aiGet(call)
        "POST /v1/ai/audit" -> synchronized(lock) { audits += call.body + ("principal" to call.principal); mapOf("ok" to true) }
        else -> null
    }

    // ── The organizer's side ─────────────────────────────────────────────────────────────

    /** Revokes the certificate of [principal]'s [device], as its last published bundle names it. */
    fun revoke(principal: String, device: String) = synchronized(lock) {
        val b = bundles["$principal|$device"] ?: throw IllegalArgumentException("no bundle for $principal $device")
        revoked[certOf(b["cert"] as String).serialNumber] = Date()
    }

    /** The sealed message [enc] [from] in a DM with [target] ("dm") or a channel ("channel"), as the chat part keeps it. */
    fun keep(id: String, from: String, scope: String, target: String, enc: Any?) =
        synchronized(lock) { sealed += Sealed(id, from, scope, target, enc, System.currentTimeMillis()) }

    /** The signer policy, signed by the Meet CA; it travels with every policy and AI map. */
    fun signerPolicy(terms: Map<String, Any?>): Map<String, Any?> = synchronized(lock) {
        (terms + ("sig" to b64(relay.signAsCA(SignerPolicySignature.signedBytes(terms))))).also { signerPolicy = it }
    }

    /** Keeps [policy] signed by the Meet CA, tells everyone's devices ({type:"org_policy", hash}) and gives its hash (hex). */
    fun policy(policy: Map<String, Any?>, toAll: List<String> = emptyList()): String {
        val bytes = OrgPolicyVerify.signedBytes(OrgPolicyVerify.cjson(policy))
        val hash = com.selbelor.meet.chate2ee.ChatE2EE.hex(Pki.sha256(bytes))
        synchronized(lock) { policies[hash] = mapOf("policy" to policy, "sig" to b64(relay.signAsCA(bytes)), "chain" to emptyList<Any>()) }
        toAll.forEach { relay.sendTo(it, mapOf("type" to "org_policy", "hash" to hash)) }
        return hash
    }

    /** Keeps the AI [map] signed by the Meet CA and gives its hash (hex). */
    fun aiMap(map: Map<String, Any?>): String {
        val bytes = OrgAIMapVerify.signedBytes(OrgPolicyVerify.cjson(map))
        val hash = com.selbelor.meet.chate2ee.ChatE2EE.hex(Pki.sha256(bytes))
        synchronized(lock) { aiMaps[hash] = mapOf("map" to map, "sig" to b64(relay.signAsCA(bytes)), "chain" to emptyList<Any>()) }
        return hash
    }

    /** [org]'s own policy for its [domain] (a signer policy naming them is made first), carried in every hello from
     *  now on and told to [toAll]'s devices: [retention] days by kind, [apps] entries ({principal, device, name, type,
     *  scope, host}) and its [archive] ({principal, device, host, since}). Each call is a newer version; its hash (hex). */
    fun orgPolicy(retention: Map<String, Long> = emptyMap(), apps: List<Map<String, Any?>> = emptyList(),
                  org: String = "example", domain: String = "example.org", archive: Map<String, Any?>? = null, toAll: List<String> = emptyList()): String {
        if (synchronized(lock) { signerPolicy == null }) signerPolicy(mapOf("v" to 2L, "org_domains" to mapOf(org to listOf(domain))))
        val now = System.currentTimeMillis()
        val p = mapOf("v" to 1L, "org" to org, "label" to relay.organization, "domains" to listOf(domain), "seq" to now,
            "issued" to now / 1000, "expires" to now / 1000 + 86_400) +
            (if (retention.isEmpty()) emptyMap() else mapOf("retention" to retention)) + (if (apps.isEmpty()) emptyMap() else mapOf("apps" to apps)) +
            (if (archive == null) emptyMap() else mapOf("archive" to archive))
        return policy(p, toAll).also { synchronized(lock) { inForce.clear(); inForce += it } }
    }

    /** Publishes a bot [name] of the organization (name@apps.example.org) that people may add to their channels, in a
     *  policy with [retention]. */
    fun app(name: String, description: String = "", everything: Boolean = true, retention: Map<String, Long> = emptyMap()): String =
        orgPolicy(retention, apps = listOf(mapOf("principal" to "$name@apps.example.org", "device" to Pki.randomHex(8), "name" to name.replaceFirstChar { it.uppercase() },
            "type" to "bot", "scope" to if (everything) "all" else "mentions", "host" to "bots.example.org", "description" to description)))

    /** Gives the organization its archive (archive@apps.example.org) in a policy told to [toAll]: the Meet CA certifies
     *  its device and the relay serves its bundle. The device's key and certificate. */
    fun archive(toAll: List<String> = emptyList()): Pair<PrivateKey, X509Certificate> {
        val (principal, device, key) = Triple("archive@apps.example.org", Pki.randomHex(8), Pki.ecKeyPair())
        val cert = relay.certify("Archive", principal, key.public, "urn:lucid-meet:device:$device", "urn:lucid-meet:archive", "urn:lucid-meet:org:example")
        val now = System.currentTimeMillis() / 1000
        val b = ChatBundle(principal, device, P384.x963(P384.generate().public as ECPublicKey), now, now + 30 * 86_400L,
            E2EECertProfile.from(cert.encoded)!!.serialHex, Pki.pem(cert), "", "")
        synchronized(lock) { bundles["$principal|$device"] = b.dict + ("sig" to b64(Pki.sign(key.private, b.signedBytes()))) }
        orgPolicy(archive = mapOf("principal" to principal, "device" to device, "host" to "archive.example.org", "since" to now), toAll = toAll)
        return key.private to cert
    }

    /** Whether a row kept at [rts] (ms) is past the retention its [kind] ("dm", "group", "channel") has in the
     *  organization's policies in force, at the relay's clock [later] ms on. */
    internal fun expired(kind: String, rts: Long): Boolean = synchronized(lock) {
        val days = inForce.mapNotNull { ((policies[it]?.get("policy") as? Map<*, *>)?.get("retention") as? Map<*, *>)?.get(kind) as? Number }
            .minOfOrNull { it.toLong() } ?: return false
        rts < System.currentTimeMillis() + later - days * 86_400_000
    }

    /** What a hello carries of the organization's chat terms. */
    internal fun hello(): Map<String, Any?> = synchronized(lock) {
        mapOf("signer_policy" to signerPolicy, "org_policies" to inForce.mapNotNull { policies[it] },
            "ai_history" to keepsAIHistory, "holds" to holds, "chat_history_share" to historyShare)
    }

    // ── Device keys ──────────────────────────────────────────────────────────────────────

    private fun certOf(pem: String): X509Certificate =
        CertificateFactory.getInstance("X.509").generateCertificate(pem.byteInputStream()) as X509Certificate

    private fun publish(call: RelayCall): Map<String, Any?> = synchronized(lock) {
        @Suppress("UNCHECKED_CAST")
        val b = call.body["bundle"] as? Map<String, Any?> ?: relay.refuse(400, "bundle is missing.")
        if (b["principal"] != call.principal || b["device"] != call.device) relay.refuse(403, "A device publishes only its own key.")
        val cert = runCatching { certOf(b["cert"] as String) }.getOrNull() ?: relay.refuse(400, "The bundle's certificate is not valid.")
        if (cert.serialNumber in revoked) relay.refuse(403, "This device's certificate is revoked.")
        bundles["${call.principal}|${call.device}"] = b
        mapOf("ok" to true)
    }

    private fun devices(call: RelayCall): Map<String, Any?> = synchronized(lock) {
        val wanted = (call.query["p"] ?: "").split(",").filter { it.isNotEmpty() }.map { if (it == "me") call.principal else it }.toSet()
        mapOf("devices" to bundles.values.filter { it["principal"] in wanted })
    }

    // ── Wrapped keys ─────────────────────────────────────────────────────────────────────

    private fun postKeys(call: RelayCall): Map<String, Any?> {
        val list = (call.body["wraps"] as? List<*>)?.filterIsInstance<Map<String, Any?>>() ?: relay.refuse(400, "wraps is missing.")
        if (list.size > 500) relay.refuse(400, "At most 500 wraps at once.")
        val told = synchronized(lock) {
            list.map { w ->
                val to = w["to"] as? Map<*, *> ?: relay.refuse(400, "A wrap names no device.")
                val p = to["principal"] as? String ?: relay.refuse(400, "A wrap names no device.")
                // A share copy goes only between one person's devices.
                if (call.body["share"] == true && p != call.principal) relay.refuse(403, "History goes only to one's own devices.")
                wraps += Row(++seq, p, to["device"] as? String ?: "", w, System.currentTimeMillis())
                p
            }.toSet()
        }
        told.forEach { relay.sendTo(it, mapOf("type" to "chat_keys")) }
        return mapOf("ok" to true)
    }

    private fun keys(call: RelayCall): Map<String, Any?> = synchronized(lock) {
        val after = call.query["after"]?.toLongOrNull() ?: 0
        val limit = (call.query["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 500)
        mapOf("wraps" to wraps.filter { it.seq > after && it.to == call.principal && it.toDevice == call.device }
            .take(limit).map { it.wrap + mapOf("seq" to it.seq, "rts" to it.rts) })
    }

    // ── Member logs and sealed history ───────────────────────────────────────────────────

    private fun postLog(call: RelayCall): Map<String, Any?> {
        val cid = call.body["cid"] as? String ?: relay.refuse(400, "cid is missing.")
        @Suppress("UNCHECKED_CAST")
        val entry = call.body["entry"] as? Map<String, Any?> ?: relay.refuse(400, "entry is missing.")
        synchronized(lock) {
            val log = logs.getOrPut(cid) { ArrayList() }
            if (log.any { it["seq"] == entry["seq"] }) relay.refuse(409, "That log entry is already kept.")
            log += entry + ("rts" to System.currentTimeMillis())
        }
        // A channel's leave or remove takes its people out, an archive or unarchive brings its archive in or out, and its
        // members hear of that and of an app (un)linked.
        if (cid.startsWith("ch:") && entry["op"] in setOf("leave", "remove", "link_app", "unlink_app", "archive", "unarchive"))
            relay.parts.filterIsInstance<ChatRelay>().single().logged(call.principal, cid.removePrefix("ch:"), entry)
        return mapOf("ok" to true)
    }

    private fun log(call: RelayCall): Map<String, Any?> = synchronized(lock) {
        val after = call.query["after"]?.toLongOrNull() ?: 0
        mapOf("log" to logs[call.query["cid"]].orEmpty().filter { ((it["seq"] as? Number)?.toLong() ?: 0) > after })
    }

    private fun history(call: RelayCall, scope: String, target: String?): Map<String, Any?> = synchronized(lock) {
        val limit = (call.query["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 500)
        mapOf("messages" to sealed.filter {
            it.scope == scope && !expired(if (scope == "dm") "dm" else "channel", it.rts) && if (scope == "dm") setOf(it.from, it.target) == setOf(call.principal, target) else it.target == target
        }.takeLast(limit).map { mapOf("id" to it.id, "from" to it.from, "enc" to it.enc, "rts" to it.rts) })
    }

    // ── The CRL, the policy and the AI map ───────────────────────────────────────────────

    /** The Meet CA's CRL (DER), valid for a day, listing the revoked serials, signed through [StandInRelay.signAsCA]. */
    private fun crl(): ByteArray = synchronized(lock) {
        val now = Date()
        val alg = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
        val tbs = V2TBSCertListGenerator().apply {
            setSignature(alg)
            setIssuer(X500Name.getInstance(relay.ca.subjectX500Principal.encoded))
            setThisUpdate(Time(now))
            setNextUpdate(Time(Date(now.time + 86_400_000)))
            revoked.forEach { (serial, at) -> addCRLEntry(ASN1Integer(serial), Time(at), CRLReason.keyCompromise) }
        }.generateTBSCertList()
        val v = ASN1EncodableVector()
        v.add(tbs); v.add(alg); v.add(DERBitString(relay.signAsCA(tbs.getEncoded(ASN1Encoding.DER))))
        DERSequence(v).getEncoded(ASN1Encoding.DER)
    }

    private fun signed(kept: Map<String, Map<String, Any?>>, hash: String?): Map<String, Any?> = synchronized(lock) {
        val s = kept[hash?.lowercase()] ?: relay.refuse(404, "No such policy.")
        mapOf("signed" to s, "signer_policy" to signerPolicy)
    }

    // ── AI history ───────────────────────────────────────────────────────────────────────

    private fun aiPost(call: RelayCall): Map<String, Any?> = synchronized(lock) {
        val id = call.body["id"] as? String ?: relay.refuse(400, "id is missing.")
        if (id in aiHistory) relay.refuse(409, "a message with that id is already kept")
        aiHistory[id] = AIRow(id, call.principal, call.body["enc"], System.currentTimeMillis())
        mapOf("ok" to true, "id" to id)
    }

    private fun aiDelete(call: RelayCall): Map<String, Any?> = synchronized(lock) {
        val row = aiHistory[call.body["id"] as? String]?.takeIf { it.from == call.principal } ?: relay.refuse(404, "No such record.")
        row.events += mapOf("id" to call.body["event"], "from" to call.principal, "enc" to call.body["enc"])
        row.rts = maxOf(System.currentTimeMillis(), row.rts + 1)
        mapOf("ok" to true)
    }

    private fun aiGet(call: RelayCall): Map<String, Any?> = synchronized(lock) {
        val after = call.query["after"]?.toDoubleOrNull() ?: 0.0
        val limit = (call.query["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 500)
        mapOf("messages" to aiHistory.values.filter { it.from == call.principal && it.rts > after }.take(limit).map {
            mapOf("id" to it.id, "from" to it.from, "enc" to it.enc, "rts" to it.rts, "events" to it.events.toList())
        })
    }

    private fun b64(data: ByteArray) = Base64.getEncoder().encodeToString(data)
}
