/*
 * Validates an organization's identity-rules tree against fixed limits, the root's provider
 * registry and an optional set of open gates. It throws OrgPolicyError on the first violation and
 * returns normally otherwise. check reads the top-level fields in a fixed order and hands the
 * nested passwordless_unlock, providers and imported sections to private checkers. All of these
 * share small typed readers: obj, int, bool, text, list and strings. After the structural pass,
 * check matches the listed providers against the registry and, only when gates are given, checks
 * phishing resistance and the Login.gov limit over the providers in force.
 */
package com.selbelor.meet.chate2ee

/**
 * Checks the identity rules of an organization policy, held as an IRValue
 * tree.
 */
object IdentityRules {
    /**
     * The v field must equal this exactly, because int is called with both bounds set to it.
     */
    const val version: Long = 2

    // 2^53 - 1
    const val maxInt: Long = 9_007_199_254_740_991

    /**
     * Default for check's baseline: a min_password_length below the baseline raises belowBaseline,
     * while one above passwordMax raises invalid.
     */
    const val passwordBaseline: Long = 8
    const val passwordMax: Long = 64

    /**
     * Inclusive bounds for the three optional duration fields; for example, session_max_minutes of
     * 4 or 1441 is invalid, while 5 and 1440 pass.
     */
    val sessionMinutes: LongRange = 5L..1440L
    val idleMinutes: LongRange = 1L..60L
    val signinDays: LongRange = 1L..90L

    // 14 days
    const val exceptionLife: Long = 1209600

    /**
     * Inclusive maximum counts handed to list; for example, 65 exceptions or 9 providers fail.
     */
    const val exceptionsMax = 64
    const val importedMax = 8
    const val ruleProvidersMax = 8
    const val phrMax = 4
    const val kindsMax = 8

    /**
     * Code-point length range for each phr_values entry, with at most phrMax entries per provider.
     */
    val phrLength: IntRange = 3..128

    /**
     * Applies only when gates are given and an evaluated provider resolves to kind logingov;
     * signin_max_days must then be present and no higher than this.
     */
    const val logingovSigninDays: Long = 30

    const val devicePrefix = "urn:lucid-meet:device:"
    /**
     * When gates are given, passwordless_unlock.kinds is refused unless this gate is in the set.
     */
    const val gateKind = "G-KIND"

    const val needsV3 = "identity rules need the root's signer policy version 3; nothing was signed"
    const val exceptionRefused = "that computer already had its one unlock exception, or the exception lasts too long; use the two-administrator lowering; nothing was signed"

    /**
     * Allowed top-level keys; any other key raises unknown, and only v is required.
     */
    val keys = listOf(
        "v", "min_password_length", "require_phishing_resistant",
        "session_max_minutes", "idle_max_minutes", "signin_max_days",
        "passwordless_unlock", "providers", "imported"
    )
    val unlockKeys = listOf("required", "enforce_at", "kinds", "exceptions")
    val exceptionKeys = listOf("id", "device", "until")
    val ruleProviderKeys = listOf("id", "iss", "phr_values")
    val importedKeys = listOf("provider", "read_at", "proposal_sha256")

    /**
     * Display names for error messages; a kind missing here falls back in providerName, or to the
     * entry id in check.
     */
    val providerNames: Map<String, String> = mapOf(
        "entra" to "Microsoft", "logingov" to "Login.gov", "okta" to "Okta",
        "google" to "Google", "keycloak" to "Keycloak",
        "authentik" to "Authentik", "jumpcloud" to "JumpCloud",
        "ping" to "Ping Identity", "saml" to "SAML"
    )

    /**
     * Exact values accepted for logingov, which has no prefixes.
     */
    val logingovPHR = listOf(
        "aal:http://idmanagement.gov/ns/assurance/aal/2?hspd12=true",
        "aal:http://idmanagement.gov/ns/assurance/aal/2?phishing_resistant=true"
    )

    // prefixes match only with content after the prefix
    val phrRules: Map<String, PHRRule> = mapOf(
        "entra" to PHRRule(listOf("acrs:"), emptyList(), "G-ENTRA-ACRS"),
        "logingov" to PHRRule(emptyList(), logingovPHR, "G-LOGINGOV-AAL"),
        "okta" to PHRRule(listOf("acr:"), emptyList(), "G-OKTA-PHR"),
        "keycloak" to PHRRule(listOf("acr:", "amr:"), emptyList(), "G-KC-ACR"),
        "authentik" to PHRRule(emptyList(), listOf("amr:sc", "amr:user"), "G-AK-AMR")
    )

    /**
     * values are exact matches, prefixes match longer values that start with them, and gate must
     * be in the gate set whenever one is given.
     */
    data class PHRRule(val prefixes: List<String>, val values: List<String>, val gate: String)

    fun invalid(field: String) = OrgPolicyError(
        "the identity rules are not valid: $field"
    )

    fun unknown(key: String) = OrgPolicyError("unknown identity rule: $key")

    fun belowBaseline(baseline: Long) =
        OrgPolicyError("the password minimum cannot be below Lucid's minimum of $baseline")

    fun unregistered(label: String) = OrgPolicyError(
        "that identity provider is not registered for $label by the root; nothing was signed"
    )

    fun noPHR(provider: String) = OrgPolicyError(
        "$provider cannot prove a phishing-resistant sign-in yet; nothing was signed"
    )

    fun kindsRefused(label: String) = OrgPolicyError(
        "$label cannot require a particular kind of authenticator yet; nothing was signed"
    )

    /**
     * A kind with no display name, including the empty kind, yields the generic phrase.
     */
    fun providerName(kind: String): String = providerNames[kind] ?: "your identity provider"

    // every value must be listed or extend a listed prefix, and the
    // provider's gate must be open when gates are given
    fun phrAllowed(kind: String, values: List<String>, gates: Set<String>?): Boolean {
        // A kind without a rule, including "", always fails, so such a provider can never carry
        // phr_values.
        val rule = phrRules[kind] ?: return false
        for (value in values) {
            // For okta, "acr:x" matches the prefix, but a bare "acr:" does not, since equal
            // strings give equal ChatE2EE.s sizes.
            val matched = value in rule.values || rule.prefixes.any {
                value.startsWith(it) && ChatE2EE.s(value).size > ChatE2EE.s(it).size
            }
            // An empty values list passes this loop and leaves only the gate check.
            if (!matched) return false
        }
        // With gates == null, the gate is not consulted.
        gates?.let { if (rule.gate !in it) return false }
        return true
    }

    /**
     * gates == null skips the gate-dependent checks. previousEnforceAt lets
     * an unchanged past enforce_at date pass.
     */
    fun check(
        identity: IRValue,
        registry: List<IdentityProvider>,
        issued: Long,
        label: String = "",
        gates: Set<String>?,
        baseline: Long = passwordBaseline,
        effective: List<IdentityRuleProvider>? = null,
        previousEnforceAt: Long? = null
    ) {
        // Used only in error messages.
        val where = label.ifEmpty { "this organization" }
        // Checked here so a non-object is reported as "identity" rather than under obj's empty
        // field name.
        if (identity !is IRValue.Fields) throw invalid("identity")
        val fields = obj(identity, keys, listOf("v"), "")
        int(fields["v"], "v", version, version)
        fields["min_password_length"]?.let {
            val length = (it as? IRValue.Integer)
                ?: throw invalid("min_password_length")
            // The ceiling is checked first; with baseline 8, a value of 70 is invalid and a value
            // of 6 raises belowBaseline.
            if (length.value > passwordMax) throw invalid("min_password_length")
            if (length.value < baseline) throw belowBaseline(baseline)
        }
        // An absent flag counts as false, while a present non-Bool value is invalid.
        val requirePhrValue = fields["require_phishing_resistant"] ?: IRValue.Bool(false)
        val requirePhr = bool(requirePhrValue, "require_phishing_resistant")
        fields["session_max_minutes"]?.let { int(it, "session_max_minutes", sessionMinutes.first, sessionMinutes.last) }
        fields["idle_max_minutes"]?.let { int(it, "idle_max_minutes", idleMinutes.first, idleMinutes.last) }
        fields["signin_max_days"]?.let { int(it, "signin_max_days", signinDays.first, signinDays.last) }
        fields["passwordless_unlock"]?.let { checkUnlock(it, issued, where, gates, previousEnforceAt) }
        // An absent providers field yields an empty list, so both registry loops below do nothing
        // for it.
        val ruleProviders = fields["providers"]?.let { checkRuleProviders(it) } ?: emptyList()
        fields["imported"]?.let { checkImported(it) }

        // every listed provider must be registered with the same issuer
        val registered = registry.associateBy { it.id }
        // Both id and iss must match, so a registered id with a different issuer also raises
        // unregistered.
        for (provider in ruleProviders) {
            val stored = registered[provider.id]
            if (stored == null || stored.iss != provider.iss) throw unregistered(where)
        }

        // This runs even when gates is null, so listed phr_values are always checked against the
        // provider's registered kind, and the gate is checked only when gates are given.
        for (provider in ruleProviders) {
            if (provider.phrValues.isEmpty()) continue
            val stored = registered[provider.id]
            // stored is non-null here after the loop above; the "" fallback would fail phrAllowed
            // anyway.
            if (!phrAllowed(stored?.kind ?: "", provider.phrValues, gates)) {
                throw noPHR(providerName(stored?.kind ?: ""))
            }
        }

        if (gates == null) return
        // An explicit providers list, even an empty one, is what gets evaluated; otherwise
        // effective is used, and if that is null, every registry entry is used.
        val evaluated = if (fields["providers"] == null) {
            effective ?: registry.map { IdentityRuleProvider(it.id, it.iss) }
        } else {
            ruleProviders
        }
        // An entry whose id is not in the registry, or whose issuer differs, resolves to "", which
        // matches no PHR rule and no Login.gov limit.
        val kinds = evaluated.map { entry ->
            registered[entry.id]?.takeIf { it.iss == entry.iss }?.kind ?: ""
        }
        // Every evaluated entry needs non-empty phr_values that pass phrAllowed; an empty
        // evaluated list passes this loop.
        if (requirePhr) {
            for ((entry, kind) in evaluated.zip(kinds)) {
                if (entry.phrValues.isEmpty() || !phrAllowed(kind, entry.phrValues, gates)) {
                    // The error names the provider by its display name, or else by its id.
                    throw noPHR(providerNames[kind] ?: entry.id)
                }
            }
        }
        // One evaluated logingov provider is enough; a missing signin_max_days fails just as 31
        // does.
        if ("logingov" in kinds) {
            val ceiling = fields["signin_max_days"]
            if (ceiling !is IRValue.Integer || ceiling.value > logingovSigninDays) {
                throw invalid("signin_max_days")
            }
        }
    }

    /**
     * label is only used for kindsRefused.
     */
    private fun checkUnlock(
        value: IRValue, issued: Long, label: String,
        gates: Set<String>?, previousEnforceAt: Long?
    ) {
        // No key is required, so an empty object is valid.
        val unlock = obj(value, unlockKeys, emptyList(), "passwordless_unlock")
        val required = bool(unlock["required"] ?: IRValue.Bool(false), "passwordless_unlock.required")
        // With issued 1000, an enforce_at of 900 fails unless previousEnforceAt is also 900;
        // without gates, any value from 0 to maxInt passes.
        unlock["enforce_at"]?.let {
            val enforceAt = int(it, "passwordless_unlock.enforce_at", 0, maxInt)
            // with gates, a past date is refused unless it repeats the
            // previous one
            if (gates != null && enforceAt < issued && (previousEnforceAt == null || enforceAt != previousEnforceAt)) {
                throw invalid("passwordless_unlock.enforce_at")
            }
        } ?: if (required) throw invalid("passwordless_unlock.enforce_at") else Unit
        unlock["kinds"]?.let {
            // The gate is checked before the list, so a closed gate refuses even a malformed kinds
            // value.
            if (gates != null && gateKind !in gates) throw kindsRefused(label)
            // Requires 1 to kindsMax entries, each 1 to 32 printable code points, in ascending
            // byte order.
            val kinds = strings(
                it, "passwordless_unlock.kinds", kindsMax,
                1..32, nonEmpty = true
            )
            if (kinds.any { kind -> !OrgPolicyRules.isName(kind) }) {
                throw invalid("passwordless_unlock.kinds")
            }
        }
        // an absent list counts as empty
        val exceptions = list(
            unlock["exceptions"] ?: IRValue.Items(emptyList()),
            "passwordless_unlock.exceptions", exceptionsMax, 0
        )
        // identities keeps input order for the ordering check; devices is a set, so a repeated
        // device leaves it smaller than the list.
        val identities = mutableListOf<String>()
        val devices = mutableSetOf<String>()
        for ((index, element) in exceptions.withIndex()) {
            val field = "passwordless_unlock.exceptions[$index]"
            // All three keys are required in each exception.
            val exception = obj(element, exceptionKeys, exceptionKeys, field)
            val identity = (exception["id"] as? IRValue.Text)?.value
            if (identity == null || !lowerHex(identity, 16)) throw invalid("$field.id")
            val device = (exception["device"] as? IRValue.Text)?.value
            if (device == null || !isExceptionDevice(device)) throw invalid("$field.device")
            // until may be at most issued plus 1209600 seconds; with issued 1,000,000, an until of
            // 2,209,600 passes and 2,209,601 raises exceptionRefused.
            if (int(exception["until"], "$field.until", 0, maxInt) > issued + exceptionLife) {
                throw OrgPolicyError(exceptionRefused)
            }
            identities.add(identity)
            devices.add(device)
        }
        // Exception ids must follow byteLess order, and two exceptions for one device fail the
        // size comparison.
        if (!ascending(identities) || devices.size != exceptions.size) {
            throw invalid("passwordless_unlock.exceptions")
        }
    }

    /**
     * Entries are returned in input order, which is also their id order once the check below
     * passes.
     */
    private fun checkRuleProviders(value: IRValue): List<IdentityRuleProvider> {
        val items = list(value, "providers", ruleProvidersMax, 0)
        val entries = mutableListOf<IdentityRuleProvider>()
        for ((index, element) in items.withIndex()) {
            val field = "providers[$index]"
            // id and iss are required, and phr_values is optional.
            val provider = obj(element, ruleProviderKeys, listOf("id", "iss"), field)
            val id = (provider["id"] as? IRValue.Text)?.value
                ?.takeIf { OrgPolicyRules.isName(it) } ?: throw invalid("$field.id")
            val iss = text(provider["iss"], "$field.iss", 1, 1024)
            val phrValues = provider["phr_values"]?.let {
                strings(it, "$field.phr_values", phrMax, phrLength, nonEmpty = false)
            } ?: emptyList()
            entries.add(IdentityRuleProvider(id, iss, phrValues))
        }
        // Ids must follow byteLess order, and no two entries may share an issuer.
        if (!ascending(entries.map { it.id }) || entries.map { it.iss }.toSet().size != entries.size) {
            throw invalid("providers")
        }
        return entries
    }

    private fun checkImported(value: IRValue) {
        val items = list(value, "imported", importedMax, 0)
        val keyed = mutableListOf<Pair<String, Long>>()
        val digests = mutableSetOf<String>()
        for ((index, element) in items.withIndex()) {
            val field = "imported[$index]"
            val entry = obj(element, importedKeys, importedKeys, field)
            val provider = (entry["provider"] as? IRValue.Text)?.value
                ?.takeIf { OrgPolicyRules.isName(it) } ?: throw invalid("$field.provider")
            val readAt = int(entry["read_at"], "$field.read_at", 0, maxInt)
            val digest = (entry["proposal_sha256"] as? IRValue.Text)?.value
            if (digest == null || !OrgPolicyRules.isHex64(digest)) throw invalid("$field.proposal_sha256")
            keyed.add(provider to readAt)
            digests.add(digest)
        }
        // Entries are ordered by provider using ChatE2EE.compareBytes, then by read_at within one
        // provider; (okta, 5) followed by (okta, 5) fails, while (okta, 5) followed by (okta, 6)
        // passes.
        for ((a, b) in keyed.zipWithNext()) {
            val cmp = ChatE2EE.compareBytes(ChatE2EE.s(a.first), ChatE2EE.s(b.first))
            if (!(cmp < 0 || (cmp == 0 && a.second < b.second))) throw invalid("imported")
        }
        // A repeated proposal_sha256 leaves the set smaller than the item count.
        if (digests.size != items.size) throw invalid("imported")
    }

    /**
     * join("", "v") gives "v", and join("passwordless_unlock", "kinds") gives
     * "passwordless_unlock.kinds".
     */
    private fun join(path: String, key: String) = if (path.isEmpty()) key else "$path.$key"

    private fun ascending(values: List<String>) = values.zipWithNext().all { (a, b) -> ChatE2EE.byteLess(a, b) }

    private fun lowerHex(value: String, count: Int) =
        value.length == count && value.all { it in '0'..'9' || it in 'a'..'f' }

    // urn:lucid-meet:device:<16 lowercase hex> or n_<32 lowercase hex>
    private fun isExceptionDevice(value: String): Boolean = when {
        // drop strips the prefix, leaving exactly 16 lowercase hex characters to check.
        value.startsWith(devicePrefix) -> lowerHex(value.drop(devicePrefix.length), 16)
        value.startsWith("n_") -> lowerHex(value.drop(2), 32)
        else -> false
    }

    private fun obj(
        value: IRValue, allowed: List<String>, required: List<String>, field: String
    ): Map<String, IRValue> {
        val fields = (value as? IRValue.Fields)?.fields ?: throw invalid(field)
        // When several keys are unknown, the first in ChatE2EE.byteOrder is reported, so the error
        // does not depend on map iteration order.
        fields.keys.filterNot { it in allowed }.minWithOrNull(ChatE2EE.byteOrder)?.let {
            throw unknown(join(field, it))
        }
        // Unknown keys are reported before missing required ones, and required keys are checked in
        // list order.
        for (key in required) if (key !in fields) throw invalid(join(field, key))
        return fields
    }

    private fun int(value: IRValue?, field: String, low: Long, high: Long): Long {
        // Absent or non-Integer values fail, and both bounds are inclusive.
        val number = (value as? IRValue.Integer)?.value
        if (number == null || number < low || number > high) throw invalid(field)
        return number
    }

    /**
     * There is no default here; callers pass IRValue.Bool(false) for absent optional flags.
     */
    private fun bool(value: IRValue?, field: String): Boolean =
        (value as? IRValue.Bool ?: throw invalid(field)).value

    private fun text(value: IRValue?, field: String, min: Int, max: Int): String {
        val text = (value as? IRValue.Text)?.value
        // Counts code points, so a character outside the Basic Multilingual Plane counts once; a
        // missing or non-Text value gets -1 and fails every range used here.
        val length = text?.codePointCount(0, text.length) ?: -1
        if (text == null || length !in min..max || !OrgPolicyRules.printable(text)) throw invalid(field)
        return text
    }

    private fun list(value: IRValue?, field: String, max: Int, min: Int): List<IRValue> {
        val items = (value as? IRValue.Items)?.items ?: throw invalid(field)
        if (items.size !in min..max) throw invalid(field)
        return items
    }

    // the values must be in ascending byte order
    private fun strings(
        value: IRValue?, field: String, max: Int, length: IntRange, nonEmpty: Boolean
    ): List<String> {
        // nonEmpty raises the minimum item count from 0 to 1.
        val raw = list(value, field, max, if (nonEmpty) 1 else 0)
        // An element's error uses the list's field name without an index.
        val values = raw.map { text(it, field, length.first, length.last) }
        if (!ascending(values)) throw invalid(field)
        return values
    }
}
