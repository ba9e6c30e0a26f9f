/*
 * Parses a decoded signer policy map into validated fields, throwing OrgPolicyError on the first
 * entry that breaks the format. The secondary constructor reads the serial and version, then
 * org_domains, and, for version 3 only, the SSO services and the identity provider registry. Each
 * later step checks its entries against the results of the earlier ones, so the order of steps
 * matters. The companion's services and registry functions do the per-entry checks and are given
 * orgDomains and ssoServices. The lookup methods only read the resulting fields.
 */
package com.selbelor.meet.chate2ee

/**
 * Validateur de org_signer_policy (versions 1, 2 et 3).
 *
 * Tout ce que le format ne garantit pas est refusé par une OrgPolicyError.
 */
data class OrgSignerTerms(
    /// Organisation → domaines. Un domaine n'y apparaît qu'une fois
    var orgDomains: Map<String, List<String>> = emptyMap(),
    var enclave: Boolean = false,
    var intermediateSerial: String = "",
    var version: Int = 1,
    var ssoServices: List<OrgSSOService> = emptyList(),
    // Version 3 : registre des fournisseurs d'identité des organisations, consigné dans la politique
    var identityProviders: List<IdentityProvider> = emptyList(),
) {
    /**
     * v must come back from ChatWire.uint as 1, 2 or 3; null or any other value throws.
     */
    @Throws(OrgPolicyError::class)
    constructor(signerPolicy: Map<String, Any?>) : this() {
        // A missing or non-string serial becomes "", and any other serial is lower-cased.
        intermediateSerial = ((signerPolicy["intermediate_serial"] as? String) ?: "").lowercase()
        val v = ChatWire.uint(signerPolicy["v"])
        // Returning here leaves orgDomains, enclave, ssoServices and identityProviders at their
        // defaults, even if the map carries those keys.
        if (v == 1L) {
            return
        }
        if (v == null || (v != 2L && v != 3L)) {
            throw OrgPolicyError("the signer policy is not version 1, 2 or 3")
        }
        version = v.toInt()
        // org_domains est facultatif : absent, il vaut un objet vide
        val raw = if (signerPolicy.containsKey("org_domains")) signerPolicy["org_domains"] else emptyMap<String, Any?>()
        // Only an absent key defaults to an empty object; a present value that ChatWire.dict
        // rejects throws.
        val rawOrgDomains = ChatWire.dict(raw) ?: throw OrgPolicyError("org_domains must be an object")
        // ownerOf maps each domain to the organization that listed it first, so a domain shared by
        // two organizations is caught across loop iterations, not only within one list.
        val ownerOf = HashMap<String, String>()
        // linkedMapOf keeps the organizations in input order.
        val parsed = linkedMapOf<String, List<String>>()
        for ((org, rawDomains) in rawOrgDomains) {
            if (!OrgPolicyRules.isOrgID(org)) {
                throw OrgPolicyError("$org is not an organization id")
            }
            val domains = ChatWire.texts(rawDomains)
            // Each list must hold 1 to 1000 entries with no repeats; ["a.com","a.com"] gives a set
            // of size 1 against a list of size 2 and is refused.
            if (domains == null || domains.size !in 1..1000 || domains.toHashSet().size != domains.size) {
                throw OrgPolicyError("org_domains[$org] must be a list of 1 to 1000 entries")
            }
            for (domain in domains) {
                // Names starting with "apps." are refused even when isDomain accepts them.
                if (!OrgPolicyRules.isDomain(domain) || domain.startsWith("apps.")) {
                    throw OrgPolicyError("$domain cannot be assigned to an organization")
                }
                // put returns the earlier owner; if org A already listed x.com, org B listing it
                // gets "A" back and throws.
                val previous = ownerOf.put(domain, org)
                if (previous != null) {
                    throw OrgPolicyError("$domain is assigned to both $previous and $org")
                }
            }
            parsed.put(org, domains)
        }
        orgDomains = parsed
        // sso_services is only read in version 3; in version 2 the key is ignored, whereas
        // identity_providers throws.
        ssoServices =
            if (version == 3)
                Companion.services(
                    if (signerPolicy.containsKey("sso_services")) signerPolicy["sso_services"] else emptyList<Any>(),
                    orgDomains,
                )
            else
                emptyList()

        // enclave is read for versions 2 and 3; a present key that ChatWire.bool cannot read as a
        // boolean throws.
        enclave =
            if (signerPolicy.containsKey("enclave")) {
                ChatWire.bool(signerPolicy["enclave"])
                    ?: throw OrgPolicyError("enclave must be true or false")
            } else {
                false
            }
        // Le registre des fournisseurs d'identité est une part de la version 3.
        if (version == 3) {
            // ssoServices must already be set here, since each provider's sso_serial is matched
            // against it.
            identityProviders =
                Companion.registry(
                    if (signerPolicy.containsKey("identity_providers"))
                        signerPolicy["identity_providers"]
                    else
                        emptyList<Any>(),
                    orgDomains,
                    ssoServices,
                )
        } else if (signerPolicy.containsKey("identity_providers")) {
            // A version 2 policy with an identity_providers key throws even when the list is
            // empty.
            throw OrgPolicyError("identity_providers needs signer policy version 3")
        }
    }

    /// Organisation propriétaire d'un domaine, "" si aucune ne le revendique
    fun org(ofDomain: String): String {
        // Domains are unique across organizations, so at most one organization can match; unknown
        // domains and version 1 policies give "".
        for ((org, domains) in orgDomains) {
            if (ofDomain in domains) return org
        }
        return ""
    }

    /**
     * Keeps registry order, which is ascending by id within one org; empty when the org has none.
     */
    fun providers(of: String): List<IdentityProvider> = identityProviders.filter { it.org == of }

    fun provider(
        org: String,
        id: String,
    ): IdentityProvider? {
        // (org, id) is unique in the registry, so the first match is the only one.
        for (p in identityProviders) {
            if (p.org == org && p.id == id) return p
        }
        return null
    }

    companion object {
        const val registryMax = 64
        /**
         * providerRequired differs from providerKeys only by "cloud", which is checked per kind
         * below.
         */
        val providerKeys = listOf("org", "id", "kind", "cloud", "iss", "sso_serial", "allowed_domains")
        val providerRequired = listOf("org", "id", "kind", "iss", "sso_serial", "allowed_domains")
        val providerKinds =
            listOf("entra", "logingov", "okta", "google", "keycloak", "authentik", "jumpcloud", "ping", "saml")
        val entraClouds = listOf("global", "usgov-high", "usgov-dod")
        const val issMax = 1024
        // Bornes : 100 services, 64 organisations et 1000 domaines par service
        const val servicesMax = 100
        const val serviceOrgsMax = 64
        const val serviceDomainsMax = 1000

        /**
         * Les services SSO nomment des organisations et des domaines existants ; une entrée
         * rédigée autrement est une politique invalide
         */
        @Throws(OrgPolicyError::class)
        fun services(
            raw: Any?,
            orgDomains: Map<String, List<String>>,
        ): List<OrgSSOService> {
            val services = mutableListOf<OrgSSOService>()
            for (item in SignerShape.list(raw, "sso_services", servicesMax)) {
                // serial, orgs and domains are passed as both the allowed and the required keys.
                val s = SignerShape.keys(item, listOf("serial", "orgs", "domains"), listOf("serial", "orgs", "domains"), "an SSO service")
                val serial = (s["serial"] as? String)?.takeIf { SignerShape.isSerial(it) }
                if (serial == null) {
                    throw OrgPolicyError("an SSO service's serial must be lower-case hex")
                }
                // serviceOrgsMax and 1 are passed as the bounds on the count of orgs.
                val rawOrgs = SignerShape.list(s["orgs"], "an SSO service's orgs", serviceOrgsMax, 1)
                val orgs = rawOrgs.mapNotNull { it as? String }
                // Comparing sizes catches non-string entries dropped by mapNotNull; any
                // organization absent from orgDomains fails.
                if (orgs.size != rawOrgs.size || !orgs.all { orgDomains[it] != null }) {
                    throw OrgPolicyError("an SSO service names an organization without domains")
                }
                // Union of the listed organizations' domains; a service for A (a.com) and B
                // (b.com) may name a.com and b.com, but not c.com.
                val ownedDomains = orgs.flatMap { orgDomains[it] ?: emptyList() }.toSet()
                val rawNames = SignerShape.list(s["domains"], "an SSO service's domains", serviceDomainsMax, 1)
                val names = rawNames.mapNotNull { it as? String }
                if (names.size != rawNames.size || !names.all { it in ownedDomains }) {
                    throw OrgPolicyError("an SSO service names a domain outside its organizations")
                }
                services.add(OrgSSOService(serial = serial, orgs = orgs, domains = names))
            }
            return services
        }

        /**
         * Registre des fournisseurs d'identité, trié strictement par (org, id)
         */
        @Throws(OrgPolicyError::class)
        fun registry(
            raw: Any?,
            orgDomains: Map<String, List<String>>,
            services: List<OrgSSOService>,
        ): List<IdentityProvider> {
            // Unlike the services list, a non-list value is cast here directly, and more than 64
            // entries throws.
            val items = raw as? List<*>
            if (items == null || items.size > registryMax) {
                throw OrgPolicyError("identity_providers must be a list of at most 64 entries")
            }
            val out = mutableListOf<IdentityProvider>()
            val keys = hashSetOf<Pair<String, String>>()
            var previous: Pair<String, String>? = null
            for (item in items) {
                val e = SignerShape.keys(item, providerKeys, providerRequired, "an identity provider")
                val org = e["org"] as? String
                // domains both proves that the org exists and later bounds allowed_domains.
                val domains = if (org != null) orgDomains[org] else null
                if (org == null || domains == null) {
                    throw OrgPolicyError("an identity provider names an organization without domains")
                }
                val id = (e["id"] as? String)?.takeIf { OrgPolicyRules.isName(it) }
                if (id == null) throw OrgPolicyError("an identity provider id must be 1 to 32 of a-z, 0-9 and -")
                val kind = (e["kind"] as? String)?.takeIf { it in providerKinds }
                if (kind == null) throw OrgPolicyError("$id: kind must be one of ${providerKinds.joinToString(", ")}")
                // cloud est propre à entra
                val cloud =
                    if (kind == "entra") {
                        (e["cloud"] as? String)?.takeIf { it in entraClouds }
                            ?: throw OrgPolicyError("$id: cloud must be one of ${entraClouds.joinToString(", ")}")
                    } else {
                        // Any other kind carrying a cloud key throws; for those kinds cloud is
                        // stored as "".
                        if (e.containsKey("cloud")) {
                            throw OrgPolicyError("$id: cloud is only for entra")
                        }
                        ""
                    }
                val iss = (e["iss"] as? String)?.takeIf {
                    // Length counts code points, not UTF-16 units, so 1024 characters outside the
                    // basic plane pass despite a String length of 2048.
                    it.isNotEmpty() && OrgPolicyRules.printable(it) && it.codePointCount(0, it.length) <= issMax
                }
                if (iss == null) throw OrgPolicyError("$id: iss must be printable text of at most 1024 characters")
                val serial = e["sso_serial"] as? String
                // The serial must belong to a service that lists this provider's org; a serial of
                // another organization's service fails.
                if (serial == null || services.none { it.serial == serial && it.orgs.contains(org) }) {
                    throw OrgPolicyError("$id: sso_serial is not an SSO service of $org")
                }
                val restriction =
                    (e["allowed_domains"] as? List<*>)?.takeIf { it.size in 1..20 }?.mapNotNull { it as? String }
                // The second size check catches non-string entries dropped by mapNotNull, and
                // strict ascent rules out duplicates.
                if (
                    restriction == null ||
                        restriction.size != (e["allowed_domains"] as List<*>).size ||
                        !SignerShape.strictlyAscending(restriction)
                ) {
                    throw OrgPolicyError("$id: allowed_domains must be 1 to 20 sorted, unique domains")
                }
                // Each entry must be among the org's own domains from org_domains.
                if (!restriction.all { it in domains }) {
                    throw OrgPolicyError("$id: allowed_domains must be domains of $org")
                }
                val key = org to id
                // Keys must strictly increase: orgs are compared by compareBytes on ChatE2EE.s of
                // each, and ids within one org by utf8Less; (acme, b) after (acme, a) passes,
                // while a repeat or (acme, a) after (acme, b) throws.
                if (previous != null &&
                    ChatE2EE.compareBytes(ChatE2EE.s(previous.first), ChatE2EE.s(key.first)).let { c ->
                        c > 0 || (c == 0 && !SignerShape.utf8Less(previous.second, key.second))
                    }
                ) {
                    throw OrgPolicyError("identity_providers must be sorted by (org, id), each once")
                }
                // Apart from the (org, id) order, one org may not register the same iss under two
                // ids.
                if (!keys.add(org to iss)) {
                    throw OrgPolicyError("$org registers the issuer of $id twice")
                }
                out.add(IdentityProvider(org, id, kind, cloud, iss, serial, restriction))
                // previous advances only after every check on this entry has passed.
                previous = key
            }
            return out
        }
    }
}
