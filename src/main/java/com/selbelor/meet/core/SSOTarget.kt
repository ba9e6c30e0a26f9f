package com.selbelor.meet.core

import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.OrgPolicyRules
import com.selbelor.meet.crypto.PEM
import java.net.URI

/**
 * Everything the phone needs to log in with your organization: the SSO
 * address, the organization, the Meet root fingerprint, how the SSO address
 * is trusted — and the relay. Built from the managed configuration, checked
 * before it is used.
 */
data class SSOTarget(
    val base: String,          // "https://sso.example.com/app"
    val origin: String,        // "https://sso.example.com" (443 elided)
    val host: String,          // "sso.example.com" (443 elided)
    val org: String,           // "example"
    val caSHA256: String,      // lowercase, no colons — the root's fingerprint
    val tls: String,           // "meet-ca" or "system"
    val rootDER: ByteArray?,   // pinned root, when tls == "meet-ca"
    val relay: RelaySettings?, // the relay (managed keys "server"/"port")
) {
    /** Is another navigation or request still on the same origin? */
    fun sameOrigin(url: String): Boolean {
        // Any URL that does not parse is treated as a different origin rather than throwing.
        val parsed = try { URI(url) } catch (e: Exception) { return false }
        if (parsed.scheme?.lowercase() != "https") return false
        // Brackets are stripped and re-added below, so an IPv6 host is rebuilt in the same form
        // that from() gives origin.
        val h = parsed.host?.lowercase()?.removePrefix("[")?.removeSuffix("]") ?: return false
        val port = if (parsed.port == -1 || parsed.port == 443) ""
            else ":" + parsed.port
        val composed = "https://" + (if (h.contains(":")) "[$h]" else h) + port
        return composed == origin
    }

    override fun equals(other: Any?): Boolean {
        if (other !is SSOTarget) return false
        // rootDER is compared by content, and a null root equals an empty one.
        return base == other.base && org == other.org && caSHA256 == other.caSHA256
            && tls == other.tls
            && (rootDER ?: byteArrayOf()).contentEquals(other.rootDER ?: byteArrayOf())
            && relay == other.relay
    }

    /**
     * Only base is hashed. Targets that are equal always share a base, so this agrees with equals.
     */
    override fun hashCode(): Int = base.hashCode()

    companion object {
        const val noRelay = "The relay (server) is not set for sign-in. Ask your administrator."
        // What the admin needs to know — no path, no secrets.
        const val notSet = "Sign-in with your organization is not set up on this phone. Ask your administrator."
        const val notHTTPS = "The SSO address must be an https:// address. Ask your administrator."
        const val noFingerprint = "The Meet root fingerprint (ca_sha256) is not set or is not 64 hex digits. Ask your administrator."
        const val noOrg = "The organization for sign-in (sso_org) is not set. Ask your administrator."
        const val noRoot = "The Meet root (sso_ca_pem) is needed to reach the SSO service. Ask your administrator."
        const val rootMismatch = "The Meet root (sso_ca_pem) does not match ca_sha256. Ask your administrator."

        /** Source of the managed configuration; by default there is none. */
        @Volatile
        var managedSource: () -> Map<String, Any?>? = { null }

        val managed: Map<String, Any?>?
            get() = managedSource()

        /** Whether an SSO address is configured at all. */
        val offered: Boolean
            get() = (managed?.str("sso_url") ?: "").isNotEmpty()

        /**
         * Builds and CHECKS the target from the managed configuration:
         * https only, a 64-hex fingerprint, an organization id, and — with a
         * Meet root — its SHA-256 equal to the fingerprint.
         */
        fun from(managed: Map<String, Any?>?): SSOTarget {
            val m = managed ?: throw MeetError.Message(notSet)
            val raw = trimSpaces(m.str("sso_url") ?: "")
            if (raw.isEmpty()) throw MeetError.Message(notSet)
            val u = try { URI(raw) } catch (e: Exception) {
                throw MeetError.Message(notHTTPS)
            }
            val host = u.host?.lowercase()?.removePrefix("[")?.removeSuffix("]")
                ?: throw MeetError.Message(notHTTPS)
            // Userinfo, a query or a fragment in sso_url is rejected. Otherwise it would be
            // carried into base.
            if (u.scheme?.lowercase() != "https" || host.isEmpty() || u.rawQuery != null
                || u.rawFragment != null || u.rawUserInfo != null)
            {
                throw MeetError.Message(notHTTPS)
            }
            val hostPart = if (host.contains(":")) "[$host]" else host
            val portPart = if (u.port == -1 || u.port == 443) "" else ":" + u.port
            var rawPath = u.rawPath ?: ""
            // Only one trailing slash is dropped: ".../app/" becomes base ".../app".
            if (rawPath.endsWith("/")) rawPath = rawPath.dropLast(1)
            val base = "https://" + hostPart + portPart + rawPath
            val origin = "https://" + hostPart + portPart

            // Uppercase and colon-separated forms are accepted: "AB:CD:…" becomes "abcd…".
            val fp = trimSpaces(m.str("ca_sha256") ?: "")
                .lowercase().replace(":", "")
            if (!OrgPolicyRules.isHex64(fp)) throw MeetError.Message(noFingerprint)
            val org = trimSpaces(m.str("sso_org") ?: "")
            if (!OrgPolicyRules.isOrgID(org)) throw MeetError.Message(noOrg)

            // Any value other than exactly "meet-ca", including a missing one, falls back to
            // "system".
            val tls = if (m.str("sso_tls") == "meet-ca") "meet-ca" else "system"
            var root: ByteArray? = null
            if (tls == "meet-ca") {
                // Only the first CERTIFICATE block is pinned. Its DER SHA-256 must equal fp.
                root = PEM.decodeAll(m.str("sso_ca_pem") ?: "", "CERTIFICATE")
                    .firstOrNull() ?: throw MeetError.Message(noRoot)
                if (ChatE2EE.hex(ChatE2EE.sha256(root)) != fp) {
                    throw MeetError.Message(rootMismatch)
                }
            }
            // The relay — optional.
            var relay: RelaySettings? = null
            val server = m.str("server")?.let { trimSpaces(it) }
            if (!server.isNullOrEmpty()) {
                // A missing or non-numeric port, or one outside 1..65535, becomes 443.
                val port = (m["port"] as? Number)?.toInt() ?: 443
                relay = RelaySettings(
                    server.take(253),
                    if (port in 1..65535) port else 443,
                    trimSpaces(m.str("address") ?: ""),
                )
            }
            // host keeps IPv6 brackets and a non-443 port, for example "[::1]:8443".
            return SSOTarget(base, origin, hostPart + portPart, org, fp, tls, root, relay)
        }
    }
}
