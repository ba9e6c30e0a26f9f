package com.selbelor.meet.chate2ee

/**
 * OrgPolicyRules - checks an organization's signed administration policy.
 *
 * Every field is checked against exact key sets, size limits and the grammar of
 * names, domains, principals and LAN networks before the policy is returned as
 * typed rules.
 */

object OrgPolicyRules {

    /** Domain separation label for policy signatures. */
    const val sigLabel: String = "lucid-meet-org-policy-v1"

    // --- Limits ---

    /** Size ceiling for a signed policy. */
    const val signedMax: Int = 65536

    /** Longest lifetime, expires - issued, in seconds (90 days). */
    const val lifeMax: Long = 7_776_000

    /** Largest retention value. */
    const val retentionMax: Long = 3650

    const val principalsMax: Int = 200
    const val crossOrgMax: Int = 64
    const val commandsMax: Int = 50
    const val domainsMax: Int = 20
    const val appsMax: Int = 100
    const val labelMax: Int = 64

    /** Clock-skew tolerance. */
    const val skew: Double = 300.0

    /** Domain prefix of organization-managed services. */
    const val appsPrefix: String = "apps."

    // Refusal messages.
    const val domainRefused: String = "that domain is not assigned to this organization"
    const val notifyShape: String = "notify must be {\"previews\": \"off\"}"
    const val watchShape: String = "watch must be allow or refuse"
    const val lanScopeShape: String =
        "lan_scope must list 1 to 32 private IPv4 networks, a ttl of 1 to 16 and anchors inside those networks"

    /** Notices shown to a person when an organization's policy cannot be used. */
    fun rolledBack(label: String): String = "$label's policy was rolled back, so it was not applied."
    fun twoVersions(label: String): String = "$label's policy could not be verified: two different versions were seen."
    fun expiredNotice(label: String): String = "$label's policy has expired. Tell your administrator."

    /**
     * These are the fields retention may carry, and none is required.
     */
    val retentionKinds = setOf("dm", "group", "channel", "files", "canvas", "ai")

    /** Every top-level field a policy may carry. */
    val topKeys = setOf(
        "v", "org", "label", "domains", "seq", "issued", "expires",
        "admins", "archive", "archive_reviewers", "apps", "workflows",
        "external_archives", "external_apps", "retention", "identity", "notify", "video", "ai", "lan_scope", "storage",
        "sharing", "watch", "guests", "web_devices"
    )

    /** Allowed values of `watch`. */
    val watchValues = setOf("allow", "refuse")

    val videoKeys = setOf("background", "team_image", "change")
    val videoBackgrounds = setOf("none", "blur", "team")
    val videoChanges = setOf("allow", "refuse")

    val appTypes = setOf("bot", "webhook", "workflows", "ai")
    val lanScopeKeys = setOf("networks", "ttl", "anchors")
    /** Private and shared IPv4 ranges (RFC 1918, RFC 6598) that every LAN scope
     *  network must lie within, as base address and prefix length. */
    val lanScopeRanges = listOf(
        0x0A00_0000L to 8,
        0xAC10_0000L to 12,
        0xC0A8_0000L to 16,
        0x6440_0000L to 10
    )

    /**
     * keys() refuses a policy missing any of these.
     */
    val required = setOf("v", "org", "label", "domains", "seq", "issued", "expires")
    val archiveKeys = setOf("principal", "device", "host", "since")

    /** Fields an app entry may carry. */
    val appKeys = setOf(
        "principal", "device", "name", "type", "scope",
        "host", "description", "icon_sha256", "commands", "cross_org"
    )
    val appRequired = setOf("principal", "device", "name", "type", "scope", "host")
    val commandKeys = setOf("name", "description", "usage")

    /** Characters allowed in an email's local part besides a-z and 0-9. */
    private val localExtra = ".!#\$%&'*+/=?^_`{|}~-".toSet()

    /** Strict IPv4 in the RFC 3986 dotted-decimal form. */
    fun ipv4(s: String): Long? {
        val parts = s.split(".")
        if (parts.size != 4) return null
        var n = 0L
        for (p in parts) {
            if (p.length !in 1..3 || p.any { it !in '0'..'9' }) return null
            // "0" is accepted but "010" is not.
            if (p.length > 1 && p[0] == '0') return null // no octal ambiguity
            val v = p.toLong()
            if (v > 255) return null
            n = (n shl 8) or v
        }
        return n
    }

    /**
     * mask(24) is 0xFFFFFF00. The and with 0xFFFFFFFF drops the bits shifted past 32, so the
     * result stays an unsigned 32-bit value in a Long.
     */
    fun mask(prefix: Int): Long =
        if (prefix == 0) 0L else (0xFFFF_FFFFL shl (32 - prefix)) and 0xFFFF_FFFFL

    /** `a.b.c.d/prefix`; null unless the address is valid, the prefix is in
     *  8-32, and the network is canonical (no host bits) - one network, one spelling. */
    fun lanNetwork(s: String): Pair<Long, Int>? {
        val parts = s.split("/")
        if (parts.size != 2) return null
        val addr = ipv4(parts[0]) ?: return null
        val bits = parts[1]
        if (bits.length !in 1..2 || bits.any { it !in '0'..'9' }) return null
        if (bits.length > 1 && bits[0] == '0') return null // no octal ambiguity
        val prefix = bits.toInt()
        if (prefix !in 8..32 || addr and mask(prefix).inv() != 0L) return null
        // Only networks inside one of the private or shared ranges.
        return if (lanScopeRanges.any { (base, bits) ->
                prefix >= bits && addr and mask(bits) == base
            }) addr to prefix else null
    }

    /**
     * Checks the `lan_scope` clause: 1 to 32 distinct private networks, an
     * optional ttl of 1 to 16 and at most 16 distinct anchors, each inside one
     * of the listed networks.
     */
    fun checkLanScope(v: CJSON) {
        // Every refusal in this clause throws this same error.
        val err = OrgPolicyError(lanScopeShape)
        val networks = v["networks"]?.list
        // Unknown fields are refused. networks is required, while ttl and anchors may be absent.
        if (!v.isObject || lanScopeKeys.containsAll(v.keys).not() || networks == null ||
            networks.size !in 1..32
        ) throw err
        val seen = HashSet<String>()
        val parsed = networks.map { n ->
            val s = n.text ?: throw err
            val network = lanNetwork(s) ?: throw err
            if (!seen.add(s)) throw err // canonical and distinct
            network
        }
        v["ttl"]?.let {
            val ttl = it.integer ?: throw err
            if (ttl !in 1..16) throw err
        }
        v["anchors"]?.let { a ->
            val anchors = a.list ?: throw err
            if (anchors.size > 16) throw err
            val seenAnchor = HashSet<String>()
            for (one in anchors) {
                val s = one.text ?: throw err
                val addr = ipv4(s) ?: throw err
                // Every anchor must lie inside a listed network.
                if (!seenAnchor.add(s) ||
                    parsed.none { addr and mask(it.second) == it.first }
                ) throw err
            }
        }
    }

    /** General_Category filter: control, format, surrogate, private-use and
     *  unassigned code points and line or paragraph separators are refused, a
     *  space separator only as a plain space, everything else is printable. */
    fun printable(s: String): Boolean = s.codePoints().allMatch { cp ->
        when (Character.getType(cp).toByte()) {
            // getType returns an Int while these constants are Bytes, hence toByte(). A tab is
            // CONTROL and is refused. An empty string matches, so text() refuses emptiness
            // separately.
            Character.SURROGATE,
            Character.LINE_SEPARATOR,
            Character.PARAGRAPH_SEPARATOR,
            Character.FORMAT,
            Character.UNASSIGNED,
            Character.CONTROL,
            Character.PRIVATE_USE -> false
            // A no-break space is a SPACE_SEPARATOR other than 0x20, so it is refused.
            Character.SPACE_SEPARATOR -> cp == 0x20 // only a plain space may fill a gap
            else -> true
        }
    }

    /**
     * This counts code points, so a character stored as a surrogate pair counts once toward a
     * limit.
     */
    private fun scalars(s: String): Int = s.codePointCount(0, s.length)

    // --- Field helpers ---

    /** Non-empty printable text, within [limit] code points when bounded. */
    fun text(v: CJSON?, what: String, limit: Int = 0): String {
        val s = v?.text
        // A limit of 0 means no length bound.
        if (s == null || s.isEmpty() || !printable(s) || (limit != 0 && scalars(s) > limit)) {
            throw OrgPolicyError("$what must be printable text" + if (limit > 0) " of at most $limit characters" else "")
        }
        return s
    }

    /**
     * The default ceiling is 2^53 - 1, the largest integer a double holds exactly.
     */
    fun int(v: CJSON?, what: String, low: Long = 0, high: Long = 9_007_199_254_740_991): Long {
        val n = v?.integer
        if (n == null || n < low || n > high) throw OrgPolicyError("$what must be a whole number from $low to $high")
        return n
    }

    /**
     * A list bounded before anything else, with every entry present exactly once.
     */
    fun list(v: CJSON?, what: String, limit: Int, low: Int = 0): List<CJSON> {
        val items = v?.list
        if (items == null || items.size !in low..limit) {
            throw OrgPolicyError("$what must be a list of $low to $limit entries")
        }
        // Entries are compared by their encoded bytes, so two entries are duplicates only when
        // they encode identically. The size check runs first, so an oversized list is refused
        // before any entry is encoded.
        if (items.map { ChatE2EE.hex(it.encoded()) }.toSet().size != items.size) {
            throw OrgPolicyError("$what lists an entry twice")
        }
        return items
    }

    /** Absent counts as empty. */
    fun optList(v: CJSON?, what: String, limit: Int): List<CJSON> =
        if (v == null) emptyList() else list(v, what, limit)

    /**
     * An absent field gives "", while a present empty string is refused by text().
     */
    fun optText(v: CJSON?, what: String): String =
        if (v == null) "" else text(v, what)

    /** Exact field sets, both directions. */
    fun keys(v: CJSON?, allowed: Set<String>, required: Set<String>, what: String): CJSON {
        val obj = v ?: throw OrgPolicyError("$what must be an object")
        if (!obj.isObject) throw OrgPolicyError("$what must be an object")
        val keys = obj.keys.toSet()
        // Extra fields are reported before missing ones. Each set is sorted by ChatE2EE.byteOrder,
        // so the same input always gives the same message.
        val extra = (keys - allowed).sortedWith(ChatE2EE.byteOrder)
        if (extra.isNotEmpty()) throw OrgPolicyError("$what has unknown fields: ${extra.joinToString(", ")}")
        val missing = (required - keys).sortedWith(ChatE2EE.byteOrder)
        if (missing.isNotEmpty()) throw OrgPolicyError("$what needs ${missing.joinToString(", ")}")
        return obj
    }

    // --- Principals and domains ---

    fun isOrgID(s: String): Boolean = isName(s)

    /** 1 to 32 of a-z, 0-9 and -. */
    fun isName(s: String): Boolean =
        s.length in 1..32 && s.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }

    /** A lower-case DNS name of at most 253 bytes with at least one dot; every
     *  label is 1 to 63 of a-z, 0-9 and -, starting and ending with a letter or digit. */
    fun isDomain(name: String): Boolean =
        ChatE2EE.s(name).size <= 253 && name.contains(".") && name.split(".").all { label ->
            fun alnum(c: Char): Boolean = c in 'a'..'z' || c in '0'..'9'
            label.length in 1..63 && alnum(label.first()) && alnum(label.last()) &&
                label.all { alnum(it) || it == '-' }
        }

    /** Splits a lower-case email into its local part and domain; null if it is not one. */
    fun split(principal: String): Pair<String, String>? {
        val parts = principal.split("@")
        if (parts.size != 2) return null
        val local = parts[0]
        val domain = parts[1]
        // Only unquoted local parts of 1 to 64 characters are accepted, and upper-case letters are
        // refused.
        if (local.length !in 1..64 || local.any { it !in 'a'..'z' && it !in '0'..'9' && it !in localExtra }) {
            return null
        }
        return if (isDomain(domain)) local to domain else null
    }

    /** 16 lower-case hex digits. */
    fun isDeviceID(s: String): Boolean =
        s.length == 16 && s.all { it in '0'..'9' || it in 'a'..'f' }

    /** 64 lower-case hex digits. */
    fun isHex64(s: String): Boolean =
        s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * A lower-case email whose domain is one of [domains].
     */
    private fun covered(v: CJSON, domains: List<String>, what: String): String {
        val email = v.text
        val parts = email?.let { split(it) }
        if (email == null || parts == null) throw OrgPolicyError((v.text ?: "") + " is not a lower-case email")
        if (parts.second !in domains) {
            throw OrgPolicyError("$what: $email is not covered by this policy's domains")
        }
        return email
    }

    /** An org-managed service: <name>@apps.<one of this policy's domains>. */
    private fun service(v: CJSON?, domains: List<String>, what: String): Pair<String, String> {
        val email = v?.text
        val parts = email?.let { split(it) }
        if (email == null || parts == null) throw OrgPolicyError((v?.text ?: "") + " is not a lower-case email")
        val (local, domain) = parts
        if (!domain.startsWith(appsPrefix) || domain.drop(appsPrefix.length) !in domains) {
            throw OrgPolicyError("$what must be <name>@apps.<one of this policy's domains>")
        }
        return email to local
    }

    /**
     * Check a policy document field by field and return it as typed rules.
     * `identity` is checked here unless [identityVerified] says it already was.
     */
    fun check(
        policy: CJSON,
        terms: OrgSignerTerms,
        hash: ByteArray,
        wire: ByteArray,
        identityVerified: Boolean = false
    ): OrgPolicy {
        val v = keys(policy, topKeys, required, "the policy")
        if (v["v"] != CJSON.int(1)) throw OrgPolicyError("the policy must be version 1")
        val org = v["org"]?.text?.takeIf { isOrgID(it) }
            ?: throw OrgPolicyError("org must be 1 to 32 of a-z, 0-9 and -")
        val label = text(v["label"], "label", labelMax)
        val domains = list(v["domains"], "domains", domainsMax, 1).map { d ->
            val name = d.text?.takeIf { s -> isDomain(s) }
            if (name == null) throw OrgPolicyError((d.text ?: "") + " is not a lower-case DNS name")
            // An org with no entry in the signer terms has no assigned domains, so every domain is
            // refused. Because domains needs at least one entry, such a policy never passes.
            val listed = terms.orgDomains[org].orEmpty()
            // A service domain is never an organization domain, and every domain
            // must be one assigned to this organization.
            if (name.startsWith(appsPrefix) || name !in listed) {
                throw OrgPolicyError(domainRefused)
            }
            name
        }
        val seq = int(v["seq"], "seq", low = 1)
        val issued = int(v["issued"], "issued", low = 1)
        val expires = int(v["expires"], "expires", low = 1)
        // The lifetime is at most 90 days, so issued 1000 allows expires up to 7,777,000. Both
        // values are at most 2^53 - 1, so the subtraction cannot overflow.
        if (expires <= issued || expires - issued > lifeMax) {
            throw OrgPolicyError("expires must be after issued, at most 90 days later")
        }
        val admins = checkPeople(v, domains, "admins")
        val archiveReviewers = checkPeople(v, domains, "archive_reviewers")
        val workflows = checkPeople(v, domains, "workflows")
        // Principals and devices of every service, checked for duplicates below.
        val reserved = ArrayList<String>()
        val devices = ArrayList<String>()

        var archive: OrgPolicyArchive? = null
        v["archive"]?.let {
            val a = keys(it, archiveKeys, archiveKeys, "archive")
            val (principal, local) = service(a["principal"], domains, "the archive principal")
            // The archive principal is exactly archive@apps.<domain>, and apps are kept off that
            // name below.
            if (local != "archive") {
                throw OrgPolicyError("the archive principal must be archive@apps.<domain>")
            }
            val device = a["device"]?.text?.takeIf { isDeviceID(it) }
                ?: throw OrgPolicyError("a device id is 16 lower-case hex digits")
            val host = a["host"]?.text?.takeIf { isDomain(it) }
                ?: throw OrgPolicyError("the archive host must be a DNS name")
            val since = int(a["since"], "archive.since", low = 1)
            reserved.add(principal)
            devices.add(device)
            archive = OrgPolicyArchive(principal, device, host, since)
        }

        val apps = ArrayList<OrgPolicyApp>()
        for (item in optList(v["apps"], "apps", appsMax)) {
            val a = keys(item, appKeys, appRequired, "an app")
            val (principal, local) = service(a["principal"], domains, "an app principal")
            if (!isName(local) || local == "archive") {
                throw OrgPolicyError("an app is <name>@apps.<domain>, name not archive")
            }
            val device = a["device"]?.text?.takeIf { isDeviceID(it) }
                ?: throw OrgPolicyError("a device id is 16 lower-case hex digits")
            val name = text(a["name"], "an app's name", labelMax)
            val type = a["type"]?.text?.takeIf { it in appTypes }
                ?: throw OrgPolicyError("an app's type must be bot, webhook, workflows or ai")
            val scope = a["scope"]?.text?.takeIf { it in setOf("mentions", "all") }
                ?: throw OrgPolicyError("an app's scope must be mentions or all")
            // Only a bot may be limited to mentions.
            if (type != "bot" && scope != "all") {
                throw OrgPolicyError("webhook and workflows apps must have scope all")
            }
            val host = a["host"]?.text?.takeIf { isDomain(it) }
                ?: throw OrgPolicyError("an app's host must be a DNS name")
            val description = optText(a["description"], "an app's description")
            // An absent icon gives "". A present value that is not 64 lower-case hex digits is
            // refused, including a non-text value.
            val icon = a["icon_sha256"]?.text?.takeIf { isHex64(it) }
                ?: if (a["icon_sha256"] == null) "" else
                    throw OrgPolicyError("icon_sha256 must be 64 lower-case hex digits")
            val commands = ArrayList<OrgPolicyCommand>()
            for (c in optList(a["commands"], "commands", commandsMax)) {
                val cmd = keys(c, commandKeys, setOf("name"), "a command")
                val commandName = cmd["name"]?.text?.takeIf { isName(it) }
                    ?: throw OrgPolicyError("a command name must be 1 to 32 of a-z, 0-9 and -")
                commands.add(OrgPolicyCommand(commandName,
                    optText(cmd["description"], "a command's description"),
                    optText(cmd["usage"], "a command's usage")))
            }
            // list() only catches byte-identical entries. Two commands with the same name but
            // different descriptions are caught here.
            if (commands.map { it.name }.toSet().size != commands.size) {
                throw OrgPolicyError("an app lists a command twice")
            }
            val cross = ArrayList<String>()
            // Entries are distinct through list(), and each must be a valid id of another
            // organization.
            for (c in optList(a["cross_org"], "cross_org", crossOrgMax)) {
                val other = c.text
                // never the org being signed
                if (other == null || !isOrgID(other) || other == org) {
                    throw OrgPolicyError("cross_org lists other organizations' ids")
                }
                cross.add(other)
            }
            apps.add(OrgPolicyApp(principal, device, name, type, scope, host, description,
                icon, commands, cross))
            reserved.add(principal)
            devices.add(device)
        }
        // Archive and app principals and devices share one pool. An app cannot reuse the archive's
        // device id, and no two apps share a principal or a device.
        if (reserved.toSet().size != reserved.size || devices.toSet().size != devices.size) {
            throw OrgPolicyError("two services share a principal or a device")
        }

        // An absent field defaults to refuse. Any value other than allow or refuse, including a
        // non-text one, is refused.
        val external = v["external_archives"]?.text?.takeIf { it in setOf("allow", "refuse") }
            ?: (if (v["external_archives"] == null) "refuse" else
                throw OrgPolicyError("external_archives must be allow or refuse"))
        val externalApps = ArrayList<String>()
        for (item in optList(v["external_apps"], "external_apps", principalsMax)) {
            val email = item.text
            val parts = email?.let { split(it) }
            if (email == null || parts == null) throw OrgPolicyError((item.text ?: "") + " is not a lower-case email")
            // an external app lives under another organization's apps domain
            if (!parts.second.startsWith(appsPrefix) ||
                parts.second.drop(appsPrefix.length) in domains
            ) throw OrgPolicyError("external_apps lists other organizations' app principals")
            externalApps.add(email)
        }

        val retention = LinkedHashMap<String, Long>()
        v["retention"]?.let { r ->
            val obj = keys(r, retentionKinds, emptySet(), "retention")
            // Any subset of retentionKinds may appear, including none, and the map keeps the
            // clause's field order. canvas may be 0 to 3650 days; every other kind is 1 to 3650.
            for (kind in obj.keys) {
                val n = obj[kind]
                // only canvas may be zero
                val min = if (kind == "canvas") 0L else 1L
                retention[kind] = int(n, "retention.$kind", min, retentionMax)
            }
        }

        // The only accepted form is {"previews": "off"}.
        val notify = v["notify"]?.let {
            // The keys must equal exactly ["previews"], so any extra field fails. notify is true
            // only when the clause is present.
            if (it.keys != listOf("previews") || it["previews"]?.text != "off") {
                throw OrgPolicyError(notifyShape)
            }
            true
        } ?: false

        // Unknown video fields are refused before any value is read. background is the only
        // required field.
        v["video"]?.let {
            keys(it, videoKeys, setOf("background"), "video")
        }
        val video = v["video"]?.let {
            val background = it["background"]?.text?.takeIf { b -> b in videoBackgrounds }
                ?: throw OrgPolicyError("video.background must be none, blur or team")
            val teamImage = (it["team_image"]?.text?.takeIf { h ->
                isHex64(h) } ?: if (it["team_image"] == null) "" else
                throw OrgPolicyError("video.team_image must be 64 lower-case hex digits"))
            // team_image may accompany any background, but a team background requires it.
            if (background == "team" && it["team_image"] == null) {
                throw OrgPolicyError("a team background needs video.team_image")
            }
            val change = it["change"]?.text?.takeIf { c -> c in videoChanges }
                ?: (if (it["change"] == null) "allow" else
                    throw OrgPolicyError("video.change must be allow or refuse"))
            OrgPolicyVideo(background, teamImage, change)
        }
        // An absent watch field means refuse.
        val watch = v["watch"]?.text?.takeIf { it in watchValues }
            ?: (if (v["watch"] == null) "refuse" else throw OrgPolicyError(watchShape))

        // The AI clause is checked by OrgAIRules.
        val ai = v["ai"]?.let { OrgAIRules.check(it, terms) }

        // Sharing rules are refused outright rather than ignored.
        if (v["sharing"] != null) {
            // Presence alone fails, even for an empty clause.
            throw OrgPolicyError("sharing rules are not available on this relay yet")
        }

        // The storage clause is checked; the policy keeps the clause itself.
        val storage = v["storage"]?.also { StorageRules.check(it, terms, org, label) }

        // Unless the caller already verified it, `identity` needs signer policy
        // version 3 and is checked by IdentityRules.
        v["identity"]?.let {
            // When identityVerified is true, both the version gate and the check are skipped. The
            // raw clause is still placed in the returned policy.
            if (!identityVerified) {
                if (terms.version < 3) throw OrgPolicyError(
                    "identity rules need the root's signer policy version 3; nothing was signed")
                IdentityRules.check(IRValue.of(it), terms.providers(org),
                    issued, label, null)
            }
        }
        // This clause is checked after every other clause, so its error appears only when the rest
        // is valid.
        v["lan_scope"]?.let { checkLanScope(it) }
        return OrgPolicy(org, label, domains, seq, issued, expires, admins, archive,
            archiveReviewers, apps, workflows, external, externalApps, retention, hash,
            wire, v["identity"], notify, video, ai, storage, watch)
    }

    private fun checkPeople(v: CJSON, domains: List<String>, what: String): List<String> {
        // An absent people list becomes empty. domains must already be parsed, since every entry
        // must be covered by them.
        if (v[what] == null) return emptyList()
        return list(v[what], what, principalsMax).map { covered(it, domains, what) }
    }
}
