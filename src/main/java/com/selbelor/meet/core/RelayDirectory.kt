/*
 * Parses, authenticates and validates a signed relay directory: a JSON envelope holding a
 * "directory" object and a base64 ECDSA signature checked against a root certificate. read bounds
 * and parses the wire bytes, verifies the signature over the label-prefixed canonical directory,
 * then shape enforces the schema and builds RelayNode values. verify and accept add time-window
 * and version-ordering checks through check, and accept also treats a byte-identical repeat of the
 * held directory as no change. held keeps the last parse result for one wire string and root
 * behind a lock.
 */
package com.selbelor.meet.core

import com.selbelor.meet.chate2ee.CJSON
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.OrgPolicyRules
import com.selbelor.meet.chate2ee.OrgPolicyVerify
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.format.DateTimeParseException

class RelayDirectory(
    val cluster: String,
    val version: Long,
    val issued: Long,
    val expires: Long,
    val nodes: List<RelayNode>,
    val signed: ByteArray,
    val wire: String,
) {
    /**
     * Valid from skew seconds before issued up to but not including expires; with issued 1000, the
     * window opens at 700.
     */
    fun inDate(nowS: Long): Boolean = nowS >= issued - skew && nowS < expires

    companion object {
        const val typ = "lucid-meet-relay-directory"

        const val label = "lucid-meet-relay-directory-v1"

        const val maxBytes = 65536

        /**
         * 34560000 seconds is 400 days, the longest allowed span from issued to expires.
         */
        const val lifeMax = 34560000L

        /**
         * Allowed clock skew in seconds, applied only before issued and never after expires.
         */
        const val skew: Long = 300

        private val wireKeys = setOf("directory", "sig")
        private val topKeys = setOf("v", "typ", "cluster", "version", "issued", "expires", "nodes")
        private val nodeKeys = setOf("id", "server", "port", "address", "region", "priority")
        /**
         * Only whole-second UTC timestamps ending in a literal Z match, so fractions and offsets
         * are refused.
         */
        private val dateShape = Regex("""^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z$""")

        // The signature covers the length-prefixed label followed by the canonical directory bytes.
        fun signedBytes(directory: CJSON): ByteArray =
            ChatE2EE.lp(listOf(ChatE2EE.s(label), directory.encoded()))

        /**
         * Throws RelayDirectoryError on any failure; held is the cluster and version already
         * accepted, or null to skip the cluster and version checks.
         */
        fun verify(
            wire: ByteArray,
            root: X509Certificate,
            held: Pair<String, Long>?,
            nowS: Long,
        ): RelayDirectory {
            val directory = read(wire, root)
            check(directory, held, nowS)
            return directory
        }

        // Returns null when the received directory is identical to the one already held.
        fun accept(
            held: RelayDirectory?,
            wire: ByteArray,
            root: X509Certificate,
            nowS: Long,
        ): RelayDirectory? {
            val directory = read(wire, root)
            // Same cluster and version with identical signed bytes returns null; with different
            // bytes it reaches check, which refuses it as "older" because the version is not
            // greater.
            if (held != null && directory.cluster == held.cluster && directory.version == held.version) {
                if (directory.signed.contentEquals(held.signed)) return null
            }
            // The repeat test runs before check, so an identical repeat returns null even after it
            // has expired.
            check(directory, held?.let { it.cluster to it.version }, nowS)
            return directory
        }

        /**
         * Time window first, then cluster match, then a strictly greater version; with held
         * version 7, versions 6 and 7 are refused and 8 passes.
         */
        private fun check(d: RelayDirectory, held: Pair<String, Long>?, nowS: Long) {
            if (nowS < d.issued - skew) throw RelayDirectoryError("not-yet")
            if (nowS >= d.expires) throw RelayDirectoryError("expired")
            if (held != null) {
                if (d.cluster != held.first) throw RelayDirectoryError("cluster")
                if (d.version <= held.second) throw RelayDirectoryError("older")
            }
        }

        fun read(wire: ByteArray, root: X509Certificate): RelayDirectory {
            // A loose bound on raw bytes before parsing; the exact maxBytes limit applies to the
            // canonical re-encoding, so 100000 raw bytes that re-encode to 60000 pass.
            if (wire.size > 4 * maxBytes) throw RelayDirectoryError("size")
            val top = try {
                CJSON.parse(wire)
            } catch (e: Exception) {
                throw RelayDirectoryError("schema")
            }
            val encoded = top.encoded()
            if (encoded.size > maxBytes) throw RelayDirectoryError("size")
            // The envelope must have exactly the keys directory and sig, with no extras.
            if (!top.isObject || top.keys.toSet() != wireKeys) throw RelayDirectoryError("schema")
            val directory = top["directory"]
            val sig = top["sig"]?.text
            if (directory == null || !directory.isObject || sig == null) {
                throw RelayDirectoryError("schema")
            }
            val signature = ChatE2EE.unb64(sig) ?: throw RelayDirectoryError("sig")
            // The signature is checked over the re-encoded canonical directory, not the received
            // bytes, so formatting in the wire does not affect it.
            if (!OrgPolicyVerify.ecdsaSHA256(root, signedBytes(directory), signature)) {
                throw RelayDirectoryError("sig")
            }
            // The stored wire is the canonical encoding of the whole envelope, which held later
            // passes back into read.
            return shape(directory, encoded.decodeToString())
        }

        @Suppress("CyclomaticComplexMethod", "LongMethod")
        private fun shape(d: CJSON, wire: String): RelayDirectory {
            // One error instance is reused for every schema failure below.
            val bad = RelayDirectoryError("schema")
            if (d.keys.toSet() != topKeys) throw bad
            if (d["v"]?.integer != 1L) throw bad
            if (d["typ"]?.text != typ) throw bad
            val cluster = d["cluster"]?.text?.takeIf(::isName) ?: throw bad
            val version = d["version"]?.counter ?: throw bad
            val issued = d["issued"]?.text?.let(::date) ?: throw bad
            val expires = d["expires"]?.text?.let(::date) ?: throw bad
            if (expires <= issued || expires - issued > lifeMax) throw bad
            // Between 1 and 16 nodes.
            val list = d["nodes"]?.list?.takeIf { it.size in 1..16 } ?: throw bad
            val seen = HashSet<String>()
            val nodes = ArrayList<RelayNode>(list.size)
            for (n in list) {
                val keys = n.keys.toSet()
                // Keys must be a subset of nodeKeys and contain all but address, so address is the
                // only optional field.
                if (!n.isObject || !nodeKeys.containsAll(keys) || !keys.containsAll(nodeKeys - "address")) {
                    throw bad
                }
                val id = n["id"]?.text?.takeIf(::isName) ?: throw bad
                if (!seen.add(id)) throw bad
                // server must be a DNS-style name for which OrgPolicyRules.ipv4 returns null.
                val server = n["server"]?.text?.takeIf { isDNSName(it) && OrgPolicyRules.ipv4(it) == null } ?: throw bad
                val port = n["port"]?.integer?.takeIf { it in 1..65535 } ?: throw bad
                // A missing address becomes the empty string; a present but non-text or invalid
                // one throws.
                val address = n["address"]?.let { it.text?.takeIf(::isDNSName) ?: throw bad } ?: ""
                val region = n["region"]?.text?.takeIf(::isName) ?: throw bad
                val priority = n["priority"]?.integer?.takeIf { it in 0..1000 } ?: throw bad
                nodes.add(RelayNode(id, server, port.toInt(), address, region, priority.toInt()))
            }
            return RelayDirectory(
                cluster = cluster, version = version, issued = issued, expires = expires,
                nodes = nodes, signed = d.encoded(), wire = wire,
            )
        }

        /**
         * 1 to 32 characters of lowercase letters, digits and hyphens, not starting with a hyphen;
         * "eu-1" and "eu-" pass, "-eu" and "EU" fail.
         */
        fun isName(s: String): Boolean {
            if (s.length !in 1..32) return false
            if (s[0] !in 'a'..'z' && s[0] !in '0'..'9') return false
            return s.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }
        }

        fun isDNSName(s: String): Boolean {
            fun alnum(c: Char): Boolean = c in 'a'..'z' || c in '0'..'9'

            // The 253 limit counts ChatE2EE.s bytes; each dot-separated label needs 1 to 63
            // characters with alphanumerics at both ends, so "a..b" or a trailing dot fails.
            if (s.isEmpty() || ChatE2EE.s(s).size > 253) return false
            for (part in s.split(".")) {
                if (part.length !in 1..63) return false
                if (!alnum(part.first()) || !alnum(part.last())) return false
                for (c in part) {
                    if (!alnum(c) && c != '-') return false
                }
            }
            return true
        }

        /**
         * Instant.parse still rejects shapes that match but are impossible, such as month 13.
         */
        private fun date(s: String): Long? {
            if (!dateShape.matches(s)) return null
            return try {
                Instant.parse(s).epochSecond
            } catch (e: DateTimeParseException) {
                null
            }
        }

        private val heldLock = Object()
        /**
         * A single entry keyed on wire string and root, and a failed parse is stored as null too.
         */
        private var heldCache: Triple<String?, X509Certificate?, RelayDirectory?>? = null

        /**
         * No time or version checks are done here, and parsing runs outside the lock, so
         * concurrent callers may each parse and the last write wins.
         */
        fun held(wire: String?, root: X509Certificate?): RelayDirectory? {
            if (wire.isNullOrEmpty() || root == null) return null
            synchronized(heldLock) {
                heldCache?.let { (w, r, dir) -> if (w == wire && r == root) return dir }
            }
            val dir = try {
                read(ChatE2EE.s(wire), root)
            } catch (e: RelayDirectoryError) {
                null
            }
            synchronized(heldLock) { heldCache = Triple(wire, root, dir) }
            return dir
        }
    }
}
