/*
 * Keeps the org policies this device has verified, cached by hash, together with the stored pins
 * and the signer terms needed to verify more. attach and applyHello supply the account's root and
 * chain certificates and a signed signer policy. Only once both are held does accept verify
 * incoming policies, update pins, bump version and post notices. ensure and refreshAIMap fetch
 * missing policies or AI maps from the relay. The lookups (pinned, inForce, ownOrg, orgOfService)
 * answer from the pins and the cache, and reset and wipe trim or clear them.
 */
package com.selbelor.meet.chate2ee

import com.selbelor.meet.AppLog
import com.selbelor.meet.call.E2EECRL
import com.selbelor.meet.call.E2EECRLStore
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.RelayClient
import java.lang.ref.WeakReference
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Writes [line] to the app log; a failing log never disturbs the caller.
 */
internal fun chatE2EELog(line: String) {
    // Catches Throwable, not just Exception, so even an error raised by the logger stays here.
    try {
        AppLog.write(line)
    } catch (_: Throwable) {
    }
}

/** Org policy verifying book; cached and preloaded. */
class OrgPolicyBook {
    companion object {
        /**
         * Built on first access, when its init preloads the cache from the stored pins.
         */
        val shared: OrgPolicyBook by lazy { OrgPolicyBook() }
        /**
         * Rebuilds a policy from a stored pin without the signer chain. It returns null when
         * policy, org or domains is missing, when the signed bytes no longer hash to the pin's
         * hash, or on any thrown exception.
         */
        fun fromPin(pin: OrgPolicyPins.Pin): OrgPolicy? = try {
            val sv = CJSON.parse(pin.wire)
            val p = sv["policy"]
            val org = p?.get("org")?.text
            val domains = p?.get("domains")?.list?.mapNotNull { it.text }
            if (p == null || org == null || domains == null) {
                null
            } else {
                // The terms are made from the policy's own org and domains alone, so the rules
                // check runs without a held signer policy.
                val t = OrgSignerTerms().apply { orgDomains = mapOf(org to domains) }
                val h = ChatE2EE.sha256(OrgPolicyVerify.signedBytes(p))
                if (ChatE2EE.hex(h) != pin.hash) null
                else OrgPolicyRules.check(p, t, h, pin.wire, true)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * User-facing texts without duplicates: note appends, dismiss removes.
     */
    private val _notices = MutableStateFlow<List<String>>(emptyList())
    val noticesFlow: StateFlow<List<String>> = _notices.asStateFlow()
    val notices: List<String> get() = _notices.value

    /**
     * Incremented when a newer policy replaces a pin or an AI map is stored, so observers know to
     * recompute.
     */
    private val _version = MutableStateFlow(0)
    val versionFlow: StateFlow<Int> = _version.asStateFlow()
    val version: Int get() = _version.value

    /**
     * Weak, so the book does not keep the model alive; once it is collected, fetches return early.
     */
    private var modelRef: WeakReference<MeetModel>? = null
    /**
     * Email of the attached identity; empty until attach sees one, so covers(me) checks fail
     * before then.
     */
    private var me: String = ""
    private var root: X509Certificate? = null
    private var intermediates: List<X509Certificate> = emptyList()
    private var pins: OrgPolicyPins = OrgPolicyKeychain.load()
    private var aiPins: OrgAIMapPins = OrgAIMapKeychain.load()
    private val aiMaps: MutableMap<String, OrgAIMap> = mutableMapOf()
    /**
     * Holds every verified policy, pinned or not; reset trims it back to pinned hashes.
     */
    private var byHash: MutableMap<String, OrgPolicy> = mutableMapOf()
    /**
     * Empty means no verified signer policy yet; accept refuses everything until one arrives.
     */
    private var signerPolicy: Map<String, Any?> = emptyMap()
    var terms: OrgSignerTerms = OrgSignerTerms(); private set

    private val model: MeetModel? get() = modelRef?.get()

    init {
        // A pin whose wire fails fromPin stays in pins but is not cached; pinned will retry it on
        // lookup.
        for (pin in pins.pins.values) fromPin(pin)?.let { byHash[it.hashHex] = it }
    }

    fun attach(model: MeetModel) {
        this.modelRef = WeakReference(model)
        // With no identity yet, only the model reference is kept; applyHello calls attach again
        // later.
        val rec = model.identity.value ?: return
        me = rec.email
        // A signer policy holds only under the root it was checked against: another account's goes.
        if (rec.caCertificate != root) { signerPolicy = emptyMap(); terms = OrgSignerTerms() }
        root = rec.caCertificate
        intermediates = rec.chainCertificates
    }

    fun applyHello(h: Map<String, Any?>) {
        val m = model
        // Identity may be set only after the first attach, or be another account's under another
        // root, so the certificates are picked up again here.
        if (m != null && m.identity.value?.caCertificate != root) attach(m)
        // The signer policy is taken before the org policies below, because accept refuses
        // everything without it.
        val sp = h["signer_policy"] as? Map<String, Any?>
        if (sp != null) takeSignerPolicy(sp)
        // Each wire is tried on its own; a refused one is logged in accept and the loop goes on.
        for (wire in (h["org_policies"] as? List<*>) ?: emptyList<Any?>()) accept(wire)
        refreshNotices()
    }

    suspend fun handleEvent(e: Map<String, Any?>) {
        if (e["type"] != "org_policy") return
        val hashText = e["hash"] as? String ?: return
        val hash = ChatWire.bytes32(hashText) ?: return
        ensure(hash)
        refreshNotices()
    }

    private fun takeSignerPolicy(sp: Map<String, Any?>) {
        // Nothing changes unless there is a root, the signature verifies against it, and
        // OrgSignerTerms accepts the map.
        val root = root ?: return
        if (!SignerPolicySignature.verify(sp, root)) return
        val next = try { OrgSignerTerms(sp) } catch (_: Exception) { return }
        signerPolicy = sp
        terms = next
        // Persist the pins only when noting the serial changed them.
        val before = pins.copy(pins.pins.toMutableMap())
        pins.noteSerial(terms.intermediateSerial)
        if (pins != before) OrgPolicyKeychain.save(pins)
    }

    private val rootCRLs: List<E2EECRL>
        get() {
            val r = root ?: return emptyList()
            // Recomputed on each access from the root plus the current intermediates.
            return E2EECRLStore.shared.crls(listOf(r) + intermediates)
        }

    fun accept(wire: Any?, now: Instant = Instant.now()): OrgPolicy? {
        // Returns null until both the root and a signer policy are held.
        val root = root ?: return null
        if (signerPolicy.isEmpty()) return null
        val p = try {
            OrgPolicyVerify.verify(wire, root, signerPolicy, rootCRLs, pins.previousSerial, now)
        } catch (e: Exception) {
            val text = (e as? OrgPolicyError)?.text ?: e.toString()
            chatE2EELog("org-policy: refused: $text"); return null
        }
        // Cached even when the pin update below fails or the policy is older, so callers still get
        // it.
        byHash[p.hashHex] = p
        // Read before pins.apply so noteChange compares against the previously pinned version.
        val old = pinned(p.org)
        try {
            if (pins.apply(p) == OrgPolicyPins.Applied.newer) {
                OrgPolicyKeychain.save(pins)
                noteChange(old, p)
                _version.value++
            }
        } catch (e: OrgPolicyError) {
            // Conflicts become notices only for the two-versions text of this label or for the
            // user's own org; other errors are silent.
            if (e.text == OrgPolicyRules.twoVersions(p.label) || p.org == ownOrg) note(e.text)
        } catch (_: Exception) {
        }
        return p
    }

    private fun noteChange(old: OrgPolicy?, new: OrgPolicy) {
        // Only policies covering the user post archive notices: on uses archive.since, off uses
        // the new policy's issued time.
        if (!new.covers(me)) return
        val on = new.archive
        if (old?.archive == null && on != null) note(ChatPC1Words.archivingOn(new.label, on.since.toDouble()))
        else if (old?.archive != null && new.archive == null) note(ChatPC1Words.archivingOff(new.label, new.issued.toDouble()))
    }

    private fun note(s: String) {
        if (notices.contains(s)) return
        _notices.value = notices + s
    }

    fun dismiss(s: String) { _notices.value = notices.filterNot { it == s } }

    private fun refreshNotices() {
        // inForce gives a non-empty notice only when the own org's pinned policy has expired.
        val force = inForce(ownOrg)
        if (force.notice.isNotEmpty()) note(force.notice)
    }

    suspend fun ensure(hash: ByteArray): OrgPolicy? {
        // The cache is tried first; the relay is asked only for unknown hashes.
        byHash[ChatE2EE.hex(hash)]?.let { return it }
        val client = model?.client ?: return null
        val r = try {
            client.get("/v1/org/policy", mapOf("sha256" to ChatE2EE.hex(hash)))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops; any other failure just yields null.
            throw e
        } catch (_: Exception) {
            return null
        }
        val sp = r["signer_policy"] as? Map<String, Any?>
        // A signer policy from the response is taken only when none is held yet.
        if (sp != null && signerPolicy.isEmpty()) takeSignerPolicy(sp)
        val signed = r["signed"] ?: return null
        val p = accept(signed) ?: return null
        // A policy hashing to something else is still cached by accept but is not returned.
        if (!p.hash.contentEquals(hash)) return null
        return p
    }

    fun policy(hash: ByteArray): OrgPolicy? = byHash[ChatE2EE.hex(hash)]

    fun pinned(org: String): OrgPolicy? {
        val pin = pins.pins[org] ?: return null
        // Falls back to rebuilding from the pin's wire; the result is not added to byHash.
        return byHash[pin.hash] ?: fromPin(pin)
    }

    val ownOrg: String
        get() {
            // A pinned policy covering the user wins; otherwise the email's domain is looked up in
            // the signer terms, and "" when the email does not split.
            val pinned = pins.pins.keys.mapNotNull { pinned(it) }
            pinned.firstOrNull { it.covers(me) }?.let { return it.org }
            val at = OrgPolicyRules.split(me) ?: return ""
            return terms.org(at.second)
        }

    fun inForce(org: String, now: Instant = Instant.now()): OrgPolicyInForce =
        OrgPolicyInForce.of(if (org.isEmpty()) null else pinned(org), org == ownOrg, now)

    val own: OrgPolicy? get() = inForce(ownOrg).policy
    /**
     * Unlike own, this ignores expiry and needs only a pin that covers the user.
     */
    val ownPinned: OrgPolicy? get() = pinned(ownOrg)?.takeIf { it.covers(me) }

    val relayClient: RelayClient? get() = model?.client

    fun inForceByOrg(now: Instant = Instant.now()): Map<String, OrgPolicy> {
        val out = mutableMapOf<String, OrgPolicy>()
        // Only pinned orgs appear; an expired policy of another org drops out.
        for (org in pins.pins.keys) inForce(org, now).policy?.let { out[org] = it }
        return out
    }

    fun orgOfService(principal: String): String {
        val domain = ChatMemberKind.serviceDomain(principal) ?: return ""
        // The first in-force policy listing the domain wins; otherwise the signer terms map the
        // domain.
        val policy = inForceByOrg().values.firstOrNull { domain in it.domains }
        return policy?.org ?: terms.org(domain)
    }

    fun label(org: String): String = pinned(org)?.label ?: org

    val logRules: ChatLogRules
        get() {
            // The lambdas capture a weak reference, so ChatLogRules does not keep the book alive;
            // after collection they return null or false.
            val ref = WeakReference(this)
            return ChatLogRules(
                { h: ByteArray -> ref.get()?.policy(h) },
                { o: String -> ref.get()?.pinned(o) },
                { p: String -> ref.get()?.isAIApp(p) ?: false }
            )
        }

    fun isAIApp(principal: String): Boolean {
        if (ChatMemberKind.of(principal) != ChatMemberKind.app) return false
        return inForce(orgOfService(principal)).policy?.app(principal)?.type == "ai"
    }

    fun dmPolicies(a: String, b: String): List<OrgPolicy> =
        ChatDMSet.policies(a, b, inForceByOrg().values.toList())

    fun hashOf(wire: Any?): String? = try {
        // Same hash as pins and the cache use: SHA-256 of the policy's signed bytes, in hex; null
        // on any failure.
        val p = OrgPolicyVerify.cjson(wire)["policy"]
        if (p != null) ChatE2EE.hex(ChatE2EE.sha256(OrgPolicyVerify.signedBytes(p))) else null
    } catch (_: Exception) {
        null
    }

    fun aiMap(org: String): OrgAIMap? {
        val policy = inForce(org).policy ?: return null
        val ai = policy.ai ?: return null
        val map = aiMaps[org] ?: return null
        // A stored map counts only while its hash matches the policy's mapSHA256, so a policy
        // naming a new map hides the old one.
        return if (map.hashHex == ai.mapSHA256) map else null
    }

    suspend fun refreshAIMap() {
        val org = ownOrg
        val policy = inForce(org).policy ?: return
        val ai = policy.ai ?: return
        // Runs only for the user's own org when its policy covers them and no current map is held.
        if (!policy.covers(me) || aiMap(org) != null) return
        val root = root ?: return
        val client = model?.client ?: return

        // A stored pin with the expected hash is checked again locally before any network call.
        aiPins.pins[org]?.takeIf { it.hash == ai.mapSHA256 }?.let { pin ->
            val verified = verifiedMap(pin.wire, policy)
            if (verified != null) {
                aiMaps[org] = verified
                _version.value++
                return
            }
        }

        val session = model?.session ?: return
        // Without a session the relay is not asked.
        if (session.isEmpty()) return
        val r = try {
            client.get("/v1/org/ai", mapOf("session" to session, "org" to org, "sha256" to ai.mapSHA256))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return
        }
        val signed = r["signed"] ?: return
        val sp = r["signer_policy"] as? Map<String, Any?>
        if (sp != null && signerPolicy.isEmpty()) takeSignerPolicy(sp)
        try {
            // The map is stored whenever both checks pass; the pins are saved only when
            // aiPins.apply reports a change.
            val map = OrgAIMapVerify.verify(signed, root, signerPolicy, rootCRLs, pins.previousSerial, policy = policy)
            OrgAIMapVerify.checkNamed(policy, map)
            if (aiPins.apply(map, policy.label)) OrgAIMapKeychain.save(aiPins)
            aiMaps[org] = map
            _version.value++
        } catch (e: OrgPolicyError) {
            chatE2EELog("org-ai: map refused: ${e.text}")
            // Only the two-versions and rolled-back errors reach the user as notices.
            if (e.text == OrgAIMapRules.twoVersions(policy.label) || e.text == OrgAIMapRules.rolledBack(policy.label)) note(e.text)
        } catch (_: Exception) {
            chatE2EELog("org-ai: map refused")
        }
    }

    private fun verifiedMap(wire: ByteArray, policy: OrgPolicy): OrgAIMap? = try {
        CJSON.parse(wire)["map"]?.let {
            OrgAIMapRules.check(it, policy, ChatE2EE.sha256(OrgAIMapVerify.signedBytes(it)), wire)
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Clears notices and drops unpinned cached policies; pins, signer policy and terms stay.
     */
    fun reset() {
        _notices.value = emptyList()
        val keep = pins.pins.values.map { it.hash }.toSet()
        byHash = byHash.filterKeys { it in keep }.toMutableMap()
    }

    /** Removing this phone: the account's pins go, stored and held, and with them every cached policy. */
    fun wipe() {
        OrgPolicyKeychain.wipe()
        // The pins are emptied before reset, so its keep set is empty and reset empties the whole
        // cache.
        pins = OrgPolicyPins()
        OrgAIMapKeychain.wipe()
        aiPins = OrgAIMapKeychain.load()
        aiMaps.clear()
        reset()
    }
}
