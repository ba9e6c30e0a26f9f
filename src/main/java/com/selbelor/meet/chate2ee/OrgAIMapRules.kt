/*
 * Checks a parsed JSON AI network map rule by rule and builds an OrgAIMap from it, throwing
 * OrgPolicyError with one of the fixed texts at the first rule that fails. check first validates
 * the top-level keys, version, org, seq and issued, then the gateway list, channel classes,
 * excluded channels and who principals. Only after that, and only when a policy is passed, does it
 * compare them with the policy. The predicates isChannelCid, isIPv4, isIPv6, isURL and
 * gatewayDomain hold the syntax rules that check applies, and the label functions build the texts
 * callers report.
 */
package com.selbelor.meet.chate2ee

// Rules for the signed AI network map: its limits, its messages and its
// strict check against the org policy.
object OrgAIMapRules {
    const val label = "lucid-meet-org-ai-v1"
    /**
     * 256 * 1024 = 262,144 bytes, the limit tooBigText calls 256 KB.
     */
    const val wireMax = 256 * 1024
    const val gatewaysMax = 8
    const val channelsMax = 5000
    const val whoMax = 5000

    /**
     * Passed to OrgPolicyRules.keys as the allowed set, with required as the keys that must be
     * present.
     */
    val keys = setOf("v", "org", "seq", "issued", "gateways",
        "channel_classes", "excluded_channels", "who_principals")
    val required = setOf("v", "org", "seq", "issued")
    /**
     * region is the only optional gateway key; check rejects a gateway whose keys are not all in
     * this set or that lacks any key of gatewayRequired.
     */
    val gatewayKeys = setOf("url", "principal", "device", "spki", "region")
    val gatewayRequired = setOf("url", "principal", "device", "spki")

    const val urlMax = 256
    const val tooBigText = "the signed AI map is larger than 256 KB"
    const val vText = "the AI map must be version 1"
    const val orgIDText = "the AI map's org must be 1 to 32 of a-z, 0-9 and -"
    const val gatewaysText = "the AI map's gateways must be 0 to 8 gateways {url, principal, device, " +
        "spki}"
    const val urlText = "a gateway url must be https:// with a DNS name or IP and a port"
    const val deviceText = "a gateway must be an ai app of the policy, with its device"
    const val spkiText = "a gateway spki must be 64 lower-case hex digits"
    const val regionText = "a gateway region must be 1 to 32 of a-z, 0-9 and -"
    const val classesText = "channel_classes must map ch: cids to the policy's classes"
    const val excludedText = "excluded_channels must list ch: cids"
    const val whoText = "who_principals must list people of the policy's domains, each once"
    const val sigText = "the AI map's signature does not verify"
    const val futureText = "the AI map is dated in the future"
    const val needsGatewayText = "the AI map needs a gateway for the org route"
    const val orgText = "the AI map is for another organization"
    const val principalText =
        "a gateway principal must be <name>@apps.<one of the policy's domains>"

    fun notNamed(label: String): String =
        "$label's AI map is not the one its policy names, so it was not used."

    fun rolledBack(label: String): String =
        "$label's AI map was rolled back, so it was not used."

    fun twoVersions(label: String): String =
        "$label's AI map could not be verified: two different versions were seen."

    /**
     * "ch:team-1" passes, while "ch:" fails on the empty remainder and "ch:Team" fails on the
     * upper-case letter.
     */
    fun isChannelCid(s: String): Boolean =
        s.startsWith("ch:") && s.substring(3).let {
            it.length in 1..64 && it.all { c ->
                c in 'a'..'z' || c in '0'..'9' || c == '-'
            }
        }

    // A dotted-quad IPv4: four octets, 1..3 digits, each 0..255, no zero-padding
    // on a multi-digit octet.
    fun isIPv4(s: String): Boolean {
        val parts = s.split(".")
        if (parts.size != 4) return false
        return parts.all { p ->
            p.length in 1..3 && p.all { it in '0'..'9' } &&
                p.toInt() <= 255 && (p.length == 1 || !p.startsWith("0"))
        }
    }

    // An IPv6 literal: ASCII only, groups of 1..4 hex digits, at most one "::"
    // (zone ids fail the hex check). The last group may be an IPv4 tail, which
    // counts as two groups.
    fun isIPv6(s: String): Boolean {
        if (s.isEmpty() || !s.all { it.code < 128 }) return false
        // Returns how many 16-bit groups the text holds, or null at the first bad group; empty
        // text counts 0, so "::1" has a head of 0 groups.
        fun groups(text: String, allowV4Tail: Boolean): Int? {
            if (text.isEmpty()) return 0
            val parts = text.split(":")
            var count = 0
            parts.forEachIndexed { i, g ->
                if (i == parts.size - 1 && allowV4Tail && "." in g) {
                    if (!isIPv4(g)) return null
                    count += 2
                } else {
                    if (g.length !in 1..4 || !g.all { it in "0123456789abcdefABCDEF" }) return null
                    count += 1
                }
            }
            return count
        }
        val idx = s.indexOf("::")
        if (idx >= 0) {
            // The second search starts at idx + 1, so ":::" is caught as a second, overlapping
            // "::".
            if (s.indexOf("::", idx + 1) >= 0) return false
            val head = groups(s.substring(0, idx), false) ?: return false
            val tail = groups(s.substring(idx + 2), true) ?: return false
            // "::" must replace at least one group, so the explicit groups may total at most 7;
            // "fe80::1" gives 1 + 1 = 2.
            return head + tail <= 7
        }
        val all = groups(s, true) ?: return false
        return all == 8
    }

    // https, a DNS / dotted-IPv4 host, or an IPv6 host only in bracketed
    // "[v6]:port" form; a port 1..65535; at most urlMax code points.
    fun isURL(s: String): Boolean {
        // codePointCount counts a surrogate pair once, so the limit is in code points, not UTF-16
        // units.
        if (s.codePointCount(0, s.length) > urlMax || !s.startsWith("https://")) return false
        val rest = s.drop(8)
        val colon = rest.lastIndexOf(':')
        if (colon < 0) return false
        val host = rest.take(colon)
        val portText = rest.substring(colon + 1)
        // The 5-digit cap keeps toInt from overflowing, and the leading-zero rule rejects "0" and
        // "0443"; the range check then rejects values such as 99999.
        if (portText.isEmpty() || portText.length > 5 ||
            !portText.all { it in '0'..'9' } || portText.startsWith("0")
        ) return false
        val port = portText.toInt()
        if (port !in 1..65535) return false
        if (host.startsWith("[") && host.endsWith("]") && host.length >= 2)
            return isIPv6(host.substring(1, host.length - 1))
        return OrgPolicyRules.isDomain(host) || isIPv4(host)
    }

    // The domain part of "<name>@apps.<domain>"; "" when not of that shape.
    fun gatewayDomain(principal: String?): String {
        // A principal that is null, or that OrgPolicyRules.split cannot split, gives "".
        val parts = principal?.let { OrgPolicyRules.split(it) } ?: return ""
        val (name, domain) = parts
        // The name "archive" is refused even when it is otherwise a valid name.
        if (!OrgPolicyRules.isName(name) || name == "archive" || !domain.startsWith("apps.")) {
            return ""
        }
        return domain.drop(5)
    }

    // Whether the org route needs a gateway: "org" in the AI order, or an
    // "org" / "either" access.
    fun needsGateway(ai: OrgAIPolicy?): Boolean {
        if (ai == null) return false
        return "org" in ai.order || ai.access == "org" || ai.access == "either"
    }

    // Strict check of the map, and against its policy when one is given.
    // Signature verification stays with the caller.
    fun check(
        value: CJSON?,
        policy: OrgPolicy?,
        hash: ByteArray = ByteArray(0),
        wire: ByteArray = ByteArray(0),
    ): OrgAIMap {
        val o = OrgPolicyRules.keys(value, keys, required, "the AI map")
        // The version must equal the integer 1 as a CJSON value.
        if (o.get("v") != CJSON.int(1)) throw OrgPolicyError(vText)
        val org = o.get("org")?.text?.takeIf { OrgPolicyRules.isOrgID(it) }
            ?: throw OrgPolicyError(orgIDText)
        val seq = OrgPolicyRules.int(o.get("seq"), "seq", 1)
        val issued = OrgPolicyRules.int(o.get("issued"), "issued", 1)

        val gateways = mutableListOf<OrgAIMap.Gateway>()
        o.get("gateways")?.let { g ->
            val list = g.list
            // An absent gateways key leaves the list empty; a present one must be a list of at
            // most 8 items.
            if (list == null || list.size > gatewaysMax) throw OrgPolicyError(gatewaysText)
            for (item in list) {
                if (!item.isObject || !(gatewayKeys.containsAll(item.keys) &&
                        item.keys.containsAll(gatewayRequired))) throw OrgPolicyError(gatewaysText)
                val url = item.get("url")?.text?.takeIf { isURL(it) }
                    ?: throw OrgPolicyError(urlText)
                val principal = item.get("principal")?.text
                    ?.takeIf { gatewayDomain(it).isNotEmpty() }
                    ?: throw OrgPolicyError(principalText)
                val device = item.get("device")?.text?.takeIf { OrgPolicyRules.isDeviceID(it) }
                    ?: throw OrgPolicyError(deviceText)
                val gspki = item.get("spki")?.text?.takeIf { OrgPolicyRules.isHex64(it) }
                    ?: throw OrgPolicyError(spkiText)
                // A present region must pass isName; an absent one is stored as "".
                val region = item.get("region")?.let {
                    it.text?.takeIf { r -> OrgPolicyRules.isName(r) }
                        ?: throw OrgPolicyError(regionText)
                } ?: ""
                gateways.add(OrgAIMap.Gateway(url, principal, device, gspki, region))
            }
        }
        // Two gateways may not share a url or a device, though they may share a principal.
        if (gateways.map { it.url }.toSet().size != gateways.size ||
            gateways.map { it.device }.toSet().size != gateways.size
        ) throw OrgPolicyError(gatewaysText)

        val classes = mutableMapOf<String, String>()
        o.get("channel_classes")?.let {
            // channel_classes must be an object of at most 5000 keys, each a ch: cid mapping to a
            // name-shaped class.
            if (!it.isObject || it.keys.size > channelsMax) throw OrgPolicyError(classesText)
            for (cid in it.keys) {
                val cls = it.get(cid)?.text
                if (!isChannelCid(cid) || cls == null ||
                    !OrgPolicyRules.isName(cls)) throw OrgPolicyError(classesText)
                classes[cid] = cls
            }
        }
        // An absent key gives an empty list; a present one must pass OrgAIRules.strings, and a
        // null result is an error.
        val excluded = if (o.get("excluded_channels") != null)
            OrgAIRules.strings(o.get("excluded_channels"), 0, channelsMax) { isChannelCid(it) }
                ?: throw OrgPolicyError(excludedText) else emptyList()
        val who = if (o.get("who_principals") != null)
            OrgAIRules.strings(o.get("who_principals"), 0, whoMax) { p ->
                val parts = OrgPolicyRules.split(p)
                // Principals whose domain starts with "apps." have the gateway form and are
                // refused here.
                parts != null && !parts.second.startsWith("apps.")  // no gateway principals
            } ?: throw OrgPolicyError(whoText) else emptyList()

        // The syntax checks above run whether or not a policy is given; the cross-checks below run
        // only with one.
        policy?.let { pol ->
            if (org != pol.org) throw OrgPolicyError(orgText)
            // The principal and device are joined with a newline, so a gateway must match a single
            // ai app on both fields together, not on each field from different apps.
            val aiApps = pol.apps.filter { it.type == "ai" }
                .map { "${it.principal}\n${it.device}" }.toSet()
            for (g in gateways) {
                if (gatewayDomain(g.principal) !in pol.domains)
                    throw OrgPolicyError(principalText)
                if ("${g.principal}\n${g.device}" !in aiApps)
                    throw OrgPolicyError(deviceText)
            }
            // An empty gateway list is accepted unless the policy's AI settings route through the
            // org.
            if (gateways.isEmpty() && needsGateway(pol.ai))
                throw OrgPolicyError(needsGatewayText)
            // Classes must be declared by the policy; who must be org-domain people.
            val allowed = pol.ai?.classes ?: emptyList()
            if (classes.values.any { it !in allowed }) throw OrgPolicyError(classesText)
            if (who.any { (OrgPolicyRules.split(it)?.second ?: "") !in pol.domains })
                throw OrgPolicyError(whoText)
        }
        // Excluded channels and who principals are stored as sets, and hash and wire are passed
        // through unchanged, both empty arrays by default.
        return OrgAIMap(org, seq, issued, gateways, classes, excluded.toSet(), who.toSet(), hash,
            wire)
    }
}
