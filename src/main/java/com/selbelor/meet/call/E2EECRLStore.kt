package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.ChatE2EE
import java.io.File
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.concurrent.CancellationException

/** Cached CRL bundle - in-memory, optionally mirrored to a file. */
class E2EECRLStore(private val file: File? = null) {
    private var raw: ByteArray = if (file?.isFile == true) {
        runCatching { file!!.readBytes() }.getOrDefault(byteArrayOf())
    } else ByteArray(0)
    private var fetchedAt: Instant? = null

    /** Fetches the bundle at most once every ten minutes. A changed bundle is saved. */
    suspend fun refresh(source: E2EECRLSource, issuers: List<X509Certificate>) {
        // fetchedAt is null until a fetch returns, so the first call always fetches.
        fetchedAt?.let {
            if (java.time.Instant.now().toEpochMilli() - it.toEpochMilli() < 600_000) return
        }

        val (status, body) = try {
            source.fetch()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return
        }
        fetchedAt = java.time.Instant.now()
        // fetchedAt is already set, so a rejected response still waits ten minutes before the next
        // try.
        if (status != 200 || body.isEmpty() || body.size >= 4_000_000) return

        val freshAll = java.time.Instant.now()
        val fresh = E2EECRL.split(body).mapNotNull { E2EECRL.parsed(it) }
        // Fetched CRLs are parsed unverified, and merge does the signature checks. A bundle with
        // no current CRL is dropped whole.
        if (fresh.none { it.isFresh(freshAll) }) return

        // A consistent order lets the byte comparison below detect an unchanged bundle.
        val crls = merge(all(), fresh, issuers).sortedBy { it.issuerDER.size }
        var blob = byteArrayOf()
        crls.forEach { blob += it.der }
        // Publish and persist only a genuinely new bundle.
        synchronized(this) {
            if (blob.contentEquals(raw)) return
            raw = blob
        }
        file?.let {
            runCatching {
                // Written to a temp file and then renamed. If the rename fails, the file is
                // overwritten directly. Write errors are ignored because raw is already updated.
                val tmp = File(it.parentFile, "${it.name}.tmp")
                tmp.writeBytes(blob)
                if (!tmp.renameTo(it)) {
                    it.writeBytes(blob); tmp.delete()
                }
            }
        }
    }

    /** Signature-verified CRLs against the given CA certificates. */
    fun crls(issuers: List<X509Certificate>): List<E2EECRL> {
        val blob = synchronized(this) { raw }
        return E2EECRL.split(blob).mapNotNull { E2EECRL.verified(it, issuers) }
    }

    /** The cached bundle parsed without signature verification. */
    fun all(): List<E2EECRL> {
        val blob = synchronized(this) { raw }
        return E2EECRL.split(blob).mapNotNull { E2EECRL.parsed(it) }
    }

    companion object {
        @Volatile
        var shared: E2EECRLStore = E2EECRLStore()

        /** One CRL per issuer. For trusted issuers only a signed CRL counts and the
         * newest thisUpdate wins; for other issuers a fetched CRL replaces a cached one. */
        fun merge(
            cached: List<E2EECRL>,
            fetched: List<E2EECRL>,
            issuers: List<X509Certificate>,
        ): List<E2EECRL> {
            val trusted = issuers.mapNotNull { E2EECertProfile.from(it.encoded)?.subjectDER }
            val byIssuer = mutableMapOf<String, E2EECRL>()
            val fetchedKeys = mutableSetOf<String>()
            // Cached CRLs are visited first. For untrusted issuers, the first cached CRL wins
            // among cached ones and a fetched CRL replaces it. Among fetched CRLs, a later one
            // wins only with a newer thisUpdate.
            for ((wasFetched, crl) in cached.map { false to it } + fetched.map { true to it }) {
                val key = ChatE2EE.hex(crl.issuerDER)
                val current = byIssuer[key]
                val matchingIssuer = trusted.firstOrNull { it.contentEquals(crl.issuerDER) }
                if (matchingIssuer != null) {
                    // A trusted issuer's CRL, cached or fetched, is dropped unless it verifies
                    // against one of the certificates.
                    if (issuers.isEmpty() || issuers.none { E2EECRL.signedBy(crl, it) }) continue
                    if (current == null || crl.thisUpdate > current.thisUpdate)
                        byIssuer[key] = crl
                    continue
                }
                if (current != null && (!wasFetched || key in fetchedKeys && crl.thisUpdate <= current.thisUpdate))
                    continue
                byIssuer[key] = crl
                if (wasFetched) fetchedKeys.add(key)
            }
            return byIssuer.values.toList()
        }
    }
}
