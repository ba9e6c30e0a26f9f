package com.selbelor.meet.core

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.util.Base64
import java.util.Locale

/**
 * The contents of a Lucid Meet invite: who issued it, how the issuer's relay is
 * reached, and the seed identity. A version-3 invite carries the seed identity
 * unencrypted:
 * ```
 * { "v": 3, "kind": "lucid-meet-invite",
 *   "name": "...", "email": "...", "origin": "...",
 *   "relay": { "server": "...", "port": 443, "address": "..." },
 *   "directory"?: { ... },
 *   "seed_cert": "<base64>",
 *   "seed_key": "<base64>",
 *   "ca": "<base64>",
 *   "chain"?: ["<base64>", ...] }
 * ```
 * A version-1 (`p12`) or version-2 (`seed_p12`) invite carries a password-wrapped
 * PKCS#12 bundle instead.
 */
class Invite(
    val version: Int,
    val name: String,
    val email: String,
    val relay: RelaySettings,
    val origin: String,
    /** The seed certificate and identity key as a password-wrapped PKCS#12 bundle
     *  (v1/v2) - EMPTY in a v3 invite, where [seedCert] and [seedKey] below
     *  carry the identity unencrypted instead. */
    val p12: ByteArray,
    /** v3: the seed certificate (empty for v1/v2). */
    val seedCert: ByteArray,
    /** v3: the identity key, UNENCRYPTED (empty for v1/v2). */
    val seedKey: ByteArray,
    /** v3: the CA the seed chains back to (empty for v1/v2). */
    val ca: ByteArray,
    /** v3: the issuing CA's issuer chain, leaf-CA-first (EMPTY when the invite carries none). */
    val chain: List<ByteArray> = emptyList(),
    /** v3: the relay directory, re-serialized to JSON bytes; null when the invite carries none. */
    val directory: ByteArray? = null,
) {
    /** True for v1/v2 invites, whose PKCS#12 bundle is password-protected. */
    val needsPassphrase: Boolean get() = version < 3

    /** Reading is bounded: [maxBytes] is the ceiling, so an oversized (or malicious)
     *  picked file can't exhaust memory. */
    companion object {
        /**
         * 256 * 1024 = 262,144 bytes.
         */
        const val maxBytes = 256 * 1024

        /** The user-facing rejection for exceeding [maxBytes]. */
        const val tooLarge = "This file is too large to be an invite."

        /** AN INVITE'S INTEGER FIELDS CARRY ONLY WHOLE NUMBERS: absent, non-numeric or
         *  fractional is `null` (callers reject or clamp deliberately - never a crash). */
        private fun Any?.integer(): Int? {
            val n = this as? Number ?: return null
            val d = n.toDouble()
            // A fractional value is refused rather than truncated: 3.0 gives 3, but 2.5 gives
            // null.
            return if (d == Math.rint(d)) n.toInt() else null
        }

        /** A base64 field from the invite document, mapped to one error ("missing or
         *  damaged") - whether the field is absent, not a string, or not valid base64. */
        @Throws(MeetError.Message::class)
        private fun Map<String, Any?>.base64(field: String): ByteArray =
            (this[field] as? String)?.let { decodeBase64(it) }?.takeIf { it.isNotEmpty() }
                ?: throw MeetError.Message("The invite's certificate is missing or damaged.")

        /** Strict padded base64: a length that isn't a multiple of four, or any invalid input, is `null`. */
        internal fun decodeBase64(s: String): ByteArray? =
            try {
                // The JDK decoder accepts unpadded input, so the length check is what enforces
                // padding. "QUJD" decodes to three bytes, while "QUI" is refused.
                if (s.length % 4 != 0) null else Base64.getDecoder().decode(s)
            } catch (e: IllegalArgumentException) { null }

        /** Reads an invite from a file, bounded so an unbounded (or hostile) file can't OOM.
         *  Rejects a non-file, an oversized file, or anything that isn't a Lucid Meet invite. */
        fun read(file: File): Read {
            if (!file.isFile) throw MeetError.Message("This is not a Lucid Meet invite.")
            if (file.length() > maxBytes) throw MeetError.Message(tooLarge)
            // The size was checked before opening, but the stream read is still capped in case the
            // file grows in between.
            return FileInputStream(file).use { bounded(it) }
        }

        /** Reads an invite from a picked document URI (the import-by-file path), bounded like [read]: checks
         *  the size up front when the provider reports one, then streams under the same ceiling so a provider
         *  with no size can't OOM either. */
        fun read(context: Context, uri: Uri): Read {
            val resolver = context.contentResolver
            resolver.query(uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val idx = c.getColumnIndex(android.provider.OpenableColumns.SIZE)
                    // A provider may report no size or a null one. Then only the streaming cap
                    // below decides.
                    if (idx >= 0 && !c.isNull(idx) && c.getLong(idx) > maxBytes) {
                        throw MeetError.Message(tooLarge)
                    }
                }
            }
            // A failure to open and a null stream both get the not-an-invite message, never a raw
            // exception.
            val stream = try { resolver.openInputStream(uri) } catch (e: Exception) { null }
                ?: throw MeetError.Message("This is not a Lucid Meet invite.")
            return stream.use { bounded(it) }
        }

        @Throws(MeetError.Message::class, IOException::class)
        private fun bounded(stream: InputStream): Read {
            // For a 262,145-byte result the source is known to be over the cap without reading the
            // rest.
            val bytes = stream.readNBytes(maxBytes + 1)   // read at most cap+1 to detect overflow
            if (bytes.size > maxBytes) throw MeetError.Message(tooLarge)
            return Read(bytes, parse(bytes))
        }

        /**
         * Parses invite bytes, accepting a compact invite CODE as well as the JSON
         * document (auto-detected, so a user can paste or import either without naming it).
         * A code is decoded back to its JSON bytes and then validated by the *same*
         * strict checks below, so a code-borne invite goes through exactly the same gate as a file.
         */
        @Throws(MeetError.Message::class, IOException::class)
        fun parse(data: ByteArray): Invite {
            // parse is public and can be handed bytes directly, so the cap is enforced here too.
            if (data.size > maxBytes) throw MeetError.Message(tooLarge)
            // Invalid UTF-8 can't be a code, so it falls straight through to the JSON
            // validation, which rejects non-JSON with the usual message.
            val text = utf8OrNull(data)
            // Only text recognised as a code is decoded. Anything else, including invalid UTF-8,
            // goes to the JSON parser as is.
            val bytes = if (text != null && InviteCode.looksLikeCode(text)) InviteCode.decode(text) else data
            val doc = JSONSerialization.dictionary(bytes)
                ?: throw MeetError.Message("This is not a Lucid Meet invite.")
            if (doc["kind"] != "lucid-meet-invite") throw MeetError.Message("This is not a Lucid Meet invite.")
            // the FORMAT GUARD: absent/fractional/out-of-span `v` all read "newer app" -
            // a present-but-0 must not look ancient and accept
            val version = doc["v"].integer()
            // A `v` of 0, 4 or 2.5, or no `v` at all, gets the same newer-version message.
            if (version == null || version !in 1..3) {
                throw MeetError.Message("This invite was made by a newer version of Lucid Meet.")
            }
            // Fields the version doesn't use stay empty, never null. Only directory can be null.
            var p12 = ByteArray(0)
            var seedCert = ByteArray(0)
            var seedKey = ByteArray(0)
            var ca = ByteArray(0)
            var chain: List<ByteArray> = emptyList()
            var directory: ByteArray? = null
            when (version) {
                1 -> p12 = doc.base64("p12")
                2 -> p12 = doc.base64("seed_p12")
                3 -> {
                    // A directory that isn't a JSON object is dropped to null rather than
                    // rejected.
                    directory = (doc["directory"] as? Map<String, Any?>)?.let { JSONSerialization.data(it) }
                    seedCert = doc.base64("seed_cert")
                    seedKey = doc.base64("seed_key")
                    ca = doc.base64("ca")
                    // optional leaf-CA-first intermediates: a wrong field type, more than four
                    // entries, or a bad entry all read as base64's one error
                    if (doc.containsKey("chain")) {
                        // A chain key whose value is null or not a list is rejected, as is a list
                        // of more than four entries or one with a non-string entry.
                        val leaps = (doc["chain"] as? List<*>)
                            ?.takeIf { it.all { e -> e is String } && it.size <= 4 }
                            ?: throw MeetError.Message("The invite's certificate is missing or damaged.")
                        chain = leaps.map {
                            decodeBase64(it as String)?.takeIf { b -> b.isNotEmpty() }
                                ?: throw MeetError.Message("The invite's certificate is missing or damaged.")
                        }
                    }
                }
            }
            // A missing or non-object relay reads as empty, which the empty-server check below
            // rejects.
            val rv = doc.dict("relay") ?: emptyMap()
            // length caps: a hostile mile-long address/server is bounded here instead of
            // rendered and printed downstream
            val server = trimSpaces(rv.str("server").orEmpty()).take(253)
            val address = trimSpaces(rv.str("address").orEmpty()).take(253)
            // A missing, fractional or out-of-range port such as 0 or 70000 falls back to 443.
            val port = rv["port"].integer()?.takeIf { it in 1..65535 } ?: 443
            // Checked after trimming, so a whitespace-only server is rejected as well.
            if (server.isEmpty()) throw MeetError.Message("The invite does not name a relay.")
            val name = trimSpaces(doc.str("name").orEmpty())
            // Locale.ROOT keeps lowercasing independent of the device language, where a Turkish
            // locale would map "I" differently.
            val email = trimSpaces(doc.str("email").orEmpty()).lowercase(Locale.ROOT)
            return Invite(version, name, email,
                RelaySettings(server, port, address),
                doc.str("origin").orEmpty(), p12, seedCert, seedKey, ca, chain, directory)
        }

        /** Strict UTF-8 decoding: `null` for malformed input instead of replacement characters. */
        private fun utf8OrNull(data: ByteArray): String? =
            try {
                // A fresh decoder reports malformed input by throwing instead of inserting
                // replacement characters, which is what makes this strict.
                Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString()
            } catch (e: CharacterCodingException) { null }
    }

    /** The invite's bytes plus the parsed [Invite]. */
    class Read(val data: ByteArray, val invite: Invite)
}
