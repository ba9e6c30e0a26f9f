/*
 * Validates the AI block of an org policy, given as a CJSON tree, and builds an OrgAIPolicy from
 * it. The check method reads the fields one after another using the small helpers above it, which
 * either return null or false or throw OrgPolicyError carrying one of the fixed message constants.
 * Later fields are checked against earlier ones: class lists must name entries of ai.classes, and
 * redaction must name frontier or personal classes. Cross-field checks on order, access, models
 * and the signer terms run last, and the first failure ends the check.
 */
package com.selbelor.meet.chate2ee

/**
 * The AI block of the org policy: the part the IDE must obey. [check]
 * validates its shape, its value ranges and the bounds between fields.
 */
object OrgAIRules {

    /**
     * Entries allowed in ai.order; check only tests membership, so the order of this list has no
     * effect.
     */
    val routes = listOf("device", "org", "frontier")
    /**
     * Values allowed for ai.frontier.access; "none" must hold exactly when "frontier" is missing
     * from ai.order.
     */
    val accesses = setOf("org", "personal", "either", "none")
    /**
     * Ids allowed in ai.frontier.personal.providers; under the AskSage lockdown that list must be
     * exactly ["asksage"].
     */
    val providers = setOf(
        "anthropic", "openai", "google", "xai", "azure",
        "google-vertex", "amazon-bedrock", "asksage",
    )

    /**
     * Any ai key outside this set is rejected. Of these, cui_classes, frontier_classes,
     * redact_for_frontier, models, device_models, embedding and org_index may be absent; the rest
     * are required.
     */
    val topKeys = setOf(
        "v", "enabled", "who", "order", "classes", "cui_classes",
        "default_class", "frontier_classes", "redact_for_frontier",
        "frontier", "models", "device_models", "embedding", "deadlines_ms",
        "budgets", "org_index", "map_sha256",
    )
    /**
     * Only a subset check is made against these keys, but each of the five is then read and
     * required.
     */
    val personalKeys = setOf("api_keys", "oauth", "providers", "classes", "plans")
    /**
     * All four model keys are optional.
     */
    val modelKeys = setOf("asksageOnly", "allowed", "denied", "lock")

    /**
     * Each text is the message of the OrgPolicyError that check throws; the last four report
     * cross-field conflicts.
     */
    const val vText = "ai.v must be 1"
    const val enabledText = "ai.enabled must be true or false"
    const val groupsText = "ai.who.groups must list immutable group ids"
    const val orderText = "ai.order must list device, org or frontier, each once"
    const val classesText = "ai.classes must be 1 to 8 distinct labels"
    const val cuiText = "ai.cui_classes must be classes"
    const val defaultText = "ai.default_class must be one of ai.classes"
    const val frontierClassesText = "ai.frontier_classes must be classes"
    const val redactText = "ai.redact_for_frontier must be frontier classes"
    const val accessText = "ai.frontier.access must be org, personal, either or none"
    const val personalText = "ai.frontier.personal is needed only for personal or either"
    const val keysText = "ai.frontier.personal must allow keys, OAuth or both"
    const val providersText = "ai.frontier.personal.providers must be provider ids"
    const val personalClassesText = "ai.frontier.personal.classes must be classes"
    const val plansText = "ai.frontier.personal.plans must be business or any"
    const val modelsText = "ai.models must use the Lucid IDE models fields"
    const val digestsText = "ai.device_models.allow_digests must be sha256 digests"
    const val embeddingText = "ai.embedding must name a model, digest and dims"
    const val deadlinesText = "ai.deadlines_ms must be 2000 to 300000"
    const val budgetsText = "ai.budgets must be whole dollars"
    const val orgIndexText = "ai.org_index must be true or false"
    const val mapText = "ai.map_sha256 must name the AI map"
    const val disagreeText = "ai.order and ai.frontier.access disagree about frontier."
    const val enclaveText = "An enclave org cannot use frontier models except through AskSage."
    const val cuiFrontierText = "CUI cannot go to commercial frontier models."
    const val asksageText = "Under the AskSage lockdown, personal access must be AskSage."

    /** `[\x20-\x7E]{1,max}`: the text if it is 1 to [max] printable ASCII bytes, else null. */
    fun printableASCII(v: CJSON?, max: Int = 128): String? {
        val text = v?.text ?: return null
        val bytes = ChatE2EE.s(text)
        // The 1 to max bound counts bytes, not characters, so an empty string fails.
        if (bytes.size !in 1..max) return null
        // Only space through tilde pass: control bytes below 0x20 and anything at or above 0x7F
        // fail.
        if (bytes.any { it < 0x20 || it >= 0x7F }) return null
        return text
    }

    fun isDigest(v: CJSON?): Boolean {
        val text = v?.text ?: return false
        // substring(7) skips the seven-character "sha256:" prefix, so the remainder must pass
        // isHex64.
        return text.startsWith("sha256:") && OrgPolicyRules.isHex64(text.substring(7))
    }

    /** The texts of a list of [low] to [high] strings that all pass [ok], or null. */
    fun strings(v: CJSON?, low: Int, high: Int, distinct: Boolean = true,
                ok: (String) -> Boolean): List<String>? {
        // An absent value or a non-list gives null.
        val items = v?.list ?: return null
        if (items.size !in low..high) return null
        val texts = items.mapNotNull { it.text }
        // mapNotNull drops non-text elements, so a size mismatch means the list held something
        // other than strings.
        if (texts.size != items.size) return null
        // An empty list passes this test vacuously; only the size bound can reject it.
        if (!texts.all(ok)) return null
        // Duplicates shrink the set, e.g. ["a","a"] gives a set of 1 against 2 texts, so null.
        if (distinct && texts.toSet().size != texts.size) return null
        return texts
    }

    /**
     * A missing flag and a non-boolean value raise the same message.
     */
    private fun bool(v: CJSON?, message: String): Boolean =
        v?.boolean ?: throw OrgPolicyError(message)

    /**
     * Bounds are inclusive: with 2000..300000, 2000 passes and 1999 throws; an absent or
     * non-integer value throws too.
     */
    private fun intInRange(v: CJSON?, low: Long, high: Long, message: String): Long {
        val n = v?.integer
        if (n == null || n < low || n > high) throw OrgPolicyError(message)
        return n
    }

    /** Validates the AI block. Throws [OrgPolicyError] with the matching message. */
    fun check(ai: CJSON, terms: OrgSignerTerms): OrgAIPolicy {
        if (!ai.isObject) throw OrgPolicyError("ai must be an object")
        // Sorting makes the error list the unknown names in a stable order.
        val unknown = (ai.keys.toSet() - topKeys).sortedWith(ChatE2EE.byteOrder)
        if (unknown.isNotEmpty()) {
            throw OrgPolicyError("ai has unknown fields: ${unknown.joinToString(", ")}")
        }
        // Equality with CJSON.int(1) rejects an absent v as well as any other value.
        if (ai["v"] != CJSON.int(1)) throw OrgPolicyError(vText)
        val enabled = bool(ai["enabled"], enabledText)

        // Targeting is by immutable group ids; "name:" entries are refused.
        val who = ai["who"]
        // who must be an object whose only key is groups.
        val groups = if (who != null && who.isObject && who.keys == listOf("groups")) {
            // Each id is wrapped back into CJSON.str so printableASCII applies its 1 to 128 byte
            // rule; an empty list of groups is accepted.
            strings(who["groups"], 0, 50, distinct = true) { printableASCII(CJSON.str(it)) != null && !it.startsWith("name:") }
        } else null
        if (groups == null) throw OrgPolicyError(groupsText)

        // One to three distinct routes, so at most an ordering of all three.
        val order = strings(ai["order"], 1, 3, distinct = true) { it in routes }
        if (order == null) throw OrgPolicyError(orderText)
        val classes = strings(ai["classes"], 1, 8, distinct = true) { OrgPolicyRules.isName(it) }
        if (classes == null) throw OrgPolicyError(classesText)
        // Shared membership test for the CUI, frontier and personal class lists.
        val inClasses = { x: String -> x in classes }
        // An absent field gives an empty list, but a present and invalid one throws.
        val cuiClasses = if (ai["cui_classes"] != null) {
            strings(ai["cui_classes"], 0, 8, distinct = true, inClasses) ?: throw OrgPolicyError(cuiText)
        } else emptyList()
        val defaultClass = ai["default_class"]?.text
        if (defaultClass == null || defaultClass !in classes) throw OrgPolicyError(defaultText)
        val frontierClasses = if (ai["frontier_classes"] != null) {
            strings(ai["frontier_classes"], 0, 8, distinct = true, inClasses) ?: throw OrgPolicyError(frontierClassesText)
        } else emptyList()

        // Frontier access, org-side and personal.
        val frontier = ai["frontier"]
        // access is read before frontier's shape is checked; the combined test below rejects a
        // missing or non-object frontier either way.
        val access = frontier?.get("access")?.text
        if (frontier == null || !frontier.isObject ||
            !(setOf("access", "personal").containsAll(frontier.keys)) || access == null || access !in accesses
        ) throw OrgPolicyError(accessText)
        // personal must appear exactly when access is personal or either; e.g. access "org" with a
        // personal block throws personalText.
        val needPersonal = access == "personal" || access == "either"
        if ((frontier["personal"] != null) != needPersonal) throw OrgPolicyError(personalText)
        val personal = frontier["personal"]?.let { p ->
            if (!p.isObject || !personalKeys.containsAll(p.keys)) throw OrgPolicyError(personalText)
            val apiKeys = p["api_keys"]?.boolean
            val oauth = p["oauth"]?.boolean
            // Both flags must be booleans and at least one true; false and false throws keysText.
            if (apiKeys == null || oauth == null || (!apiKeys && !oauth)) throw OrgPolicyError(keysText)
            // One to sixteen distinct known providers.
            val ps = strings(p["providers"], 1, 16, distinct = true) { it in providers } ?: throw OrgPolicyError(providersText)
            val pc = strings(p["classes"], 0, 8, distinct = true, inClasses) ?: throw OrgPolicyError(personalClassesText)
            val plans = p["plans"]?.text
            // plans must be the text business or any.
            if (plans == null || plans !in setOf("business", "any")) throw OrgPolicyError(plansText)
            OrgAIPolicy.Personal(apiKeys, oauth, ps, pc, plans)
        }

        // Redaction may only name classes that can go to a frontier model,
        // through the org or through personal access.
        val allowedExit = frontierClasses + (personal?.classes ?: emptyList())
        // E.g. frontier_classes ["public"] and personal classes ["internal"] let redaction name
        // either class.
        val redact = if (ai["redact_for_frontier"] != null) {
            strings(ai["redact_for_frontier"], 0, 8, distinct = true, allowedExit::contains) ?: throw OrgPolicyError(redactText)
        } else emptyList()

        // Model allow and deny lists and the lockdown flags.
        val models = ai["models"]?.let { m ->
            if (!m.isObject || !modelKeys.containsAll(m.keys)) throw OrgPolicyError(modelsText)
            // Lockdown flags are optional, but a present non-boolean value throws.
            for (key in listOf("asksageOnly", "lock")) {
                if (m[key] != null && m[key]?.boolean == null) throw OrgPolicyError(modelsText)
            }
            // Model names may repeat, up to 50 per list, each 1 to 128 printable ASCII bytes.
            val allowed = m["allowed"]?.let { v -> strings(v, 0, 50, distinct = false) { printableASCII(CJSON.str(it)) != null } ?: throw OrgPolicyError(modelsText) }
            val denied = m["denied"]?.let { v -> strings(v, 0, 50, distinct = false) { printableASCII(CJSON.str(it)) != null } ?: throw OrgPolicyError(modelsText) }
            // Absent flags and lists default to false and empty.
            OrgAIPolicy.Models(
                asksageOnly = m["asksageOnly"]?.boolean ?: false,
                allowed = allowed ?: emptyList(),
                denied = denied ?: emptyList(),
                lock = m["lock"]?.boolean ?: false,
            )
        } ?: OrgAIPolicy.Models()

        // Device-model digests: an empty list is allowed; elements, when
        // present, must be sha256 digests.
        val digests = ai["device_models"]?.let { d ->
            if (!d.isObject || d.keys != listOf("allow_digests")) throw OrgPolicyError(digestsText)
            // Up to 50 digests, repeats allowed, each "sha256:" plus what isHex64 accepts.
            strings(d["allow_digests"], 0, 50, distinct = false) { isDigest(CJSON.str(it)) } ?: throw OrgPolicyError(digestsText)
        } ?: emptyList()

        val embedding = ai["embedding"]?.let { e ->
            val name = printableASCII(e["model"])
            val digest = e["digest"]?.text
            val dims = e["dims"]?.integer
            // Exactly the three keys, a printable name, a prefixed digest and dims from 64 to 4096
            // inclusive.
            if (!e.isObject || e.keys.toSet() != setOf("model", "digest", "dims") ||
                name == null || !isDigest(e["digest"]) || digest == null || dims == null || dims !in 64L..4096L
            ) throw OrgPolicyError(embeddingText)
            OrgAIPolicy.Embedding(name, digest, dims)
        }

        val deadlines = ai["deadlines_ms"]
        // deadlines_ms must hold exactly search and catch_up.
        if (deadlines == null || !deadlines.isObject || deadlines.keys.toSet() != setOf("search", "catch_up")) {
            throw OrgPolicyError(deadlinesText)
        }
        // Both deadlines must be integers from 2000 to 300000 ms.
        val search = intInRange(deadlines["search"], 2000, 300000, deadlinesText)
        val catchUp = intInRange(deadlines["catch_up"], 2000, 300000, deadlinesText)
        val budgets = ai["budgets"]
        if (budgets == null || !budgets.isObject || budgets.keys.toSet() != setOf("frontier_usd_month", "frontier_usd_user_day")) {
            throw OrgPolicyError(budgetsText)
        }
        // Budgets are integers: up to 10,000,000 a month for the org and up to 100,000 a day per
        // user.
        val month = intInRange(budgets["frontier_usd_month"], 0, 10000000, budgetsText)
        val userDay = intInRange(budgets["frontier_usd_user_day"], 0, 100000, budgetsText)
        // Absent means false; present and non-boolean throws.
        val orgIndex = if (ai["org_index"] != null) bool(ai["org_index"], orgIndexText) else false

        val mapSha = ai["map_sha256"]
        val mapHash = mapSha?.text
        // Unlike isDigest, this hash takes no "sha256:" prefix.
        if (mapSha == null || mapHash == null || !OrgPolicyRules.isHex64(mapHash)) {
            throw OrgPolicyError(mapText)
        }

        // Cross-field bounds.
        if ((access != "none") != ("frontier" in order)) throw OrgPolicyError(disagreeText)
        // For an enclave org, frontier in order requires the AskSage-only lockdown.
        if (terms.enclave && ("frontier" in order) && !models.asksageOnly) throw OrgPolicyError(enclaveText)
        // This check is skipped under asksageOnly: otherwise no CUI class may also be a frontier
        // or personal class.
        if (!models.asksageOnly) {
            for (c in cuiClasses) {
                if (c in frontierClasses || c in (personal?.classes ?: emptyList())) throw OrgPolicyError(cuiFrontierText)
            }
        }
        // Under asksageOnly, a personal block must list asksage as its sole provider.
        if (models.asksageOnly && personal != null && personal.providers != listOf("asksage")) throw OrgPolicyError(asksageText)

        // Arguments are positional, so their order must match OrgAIPolicy's parameters.
        return OrgAIPolicy(
            enabled, groups, order, classes, cuiClasses, defaultClass,
            frontierClasses, redact, access, personal, models, digests,
            embedding, search, catchUp, month, userDay, orgIndex, mapHash,
        )
    }
}
