package com.selbelor.meet.notify

import android.content.Context
import android.os.UserManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.selbelor.meet.core.IdentityRecord
import com.selbelor.meet.core.NotifyChatBridge
import com.selbelor.meet.core.RelayClient
import com.selbelor.meet.core.RelaySelector
import com.selbelor.meet.core.Store
import com.selbelor.meet.core.chatNumber
import java.io.File
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Periodic background refresh: catches up the CRL, read markers, own revocation and pruning.
 *
 * Scheduled work may call `/v1/crl` and `/v1/notify/reads`; it must not touch the routes in
 * [forbiddenRoutes].
 *
 * The worker itself is thin: it runs [work], which walks the [NotifyRefreshStep] list.
 */
object NotifyRefresh {
    /** Unique name of the periodic refresh work. */
    const val taskID = "com.selbelor.LucidMeet.notify-refresh"

    /** Background refresh interval in seconds: 1 hour. */
    const val interval: Long = 60L * 60L

    /**
     * Shared with NotifyRefreshStep.readMarks, so the step's declared route and the request in
     * fetchReads stay the same string.
     */
    const val readsRoute = "/v1/notify/reads"

    /** Routes scheduled refresh must never touch. */
    val forbiddenRoutes: Set<String> = setOf("/v1/hello", "/v1/inbox")

    /**
     * Before first unlock nothing runs. While locked, deletes, levels, cache and reminders are
     * dropped and the other four keep declaration order. When unlocked, every step runs.
     */
    fun steps(locked: Boolean, firstUnlocked: Boolean): List<NotifyRefreshStep> = when {
        !firstUnlocked -> emptyList()
        locked -> listOf(
            NotifyRefreshStep.crl,
            NotifyRefreshStep.readMarks,
            NotifyRefreshStep.clearRead,
            NotifyRefreshStep.prune,
        )
        else -> NotifyRefreshStep.entries
    }

    /**
     * Only crl and readMarks carry routes, so any step list maps to at most "/v1/crl" and
     * "/v1/notify/reads", and neither is in forbiddenRoutes.
     */
    fun routes(steps: List<NotifyRefreshStep>): List<String> = steps.mapNotNull { it.route }

    /** Schedule the periodic refresh on a connected network, keeping an already scheduled one. */
    fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<NotifyRefreshWorker>(interval, TimeUnit.SECONDS)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .build()
        // KEEP leaves an existing schedule and its timing in place, so calling this repeatedly
        // does not reset the hour.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            taskID,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * Verifies a `background` seal: a push that fails the origin, seal key, device, open or kind
     * check is discarded rather than trusted. It shares [PushSeal.originOK], [PushSeal.open] and
     * [PushSeal.kindOK], on the cached device.
     */
    fun accept(data: Map<String, Any?>): Boolean {
        val s = data["s"] as? String ?: return false
        val sk = data["sk"] as? String ?: return false
        val o = data["o"] as? String ?: return false
        val k = PushSeal.personKey() ?: return false
        // The origin is checked against the person key before any seal key is loaded or the seal
        // is opened.
        if (!PushSeal.originOK(o, k, PushChannel.background, sk, s)) return false
        val key = PushSealKey.load(sk) ?: return false
        val deviceID = cacheDevice() ?: return false
        // Any exception while opening counts as a rejected seal rather than an error.
        val inner = try {
            PushSeal.open(s, PushChannel.background, deviceID, key)
        } catch (e: Exception) {
            return false
        }
        return PushSeal.kindOK(inner.k, PushChannel.background, null)
    }

    /**
     * Background-push ingress. Verify-first via [accept]; a rejected seal does NOT wake refresh.
     * A verified one runs [work].
     */
    suspend fun handleBackgroundPush(
        context: Context,
        data: Map<String, Any?>,
    ): Boolean {
        if (!accept(data)) return false
        return work(context)
    }

    /** The cached device a seal is bound to: cache first, then the stored identity. */
    fun cacheDevice(): String? =
        (NotifyCache.load()?.device?.takeIf { it.isNotEmpty() } ?: identity()?.deviceID?.takeIf { it.isNotEmpty() })

    /** The stored identity record, or null when absent or unreadable. */
    fun identity(): IdentityRecord? = try {
        val file = File(Store.dir, "identity.json")
        if (file.isFile) Store.json.decodeFromString(IdentityRecord.serializer(), file.readText()) else null
    } catch (e: Exception) {
        null
    }

    /**
     * Best-effort catch-up: run the steps in order through the relay client. Returns true if the
     * CRL or chat state caught up, or if own revocation was handled.
     */
    suspend fun work(context: Context, now: Instant = Instant.now()): Boolean {
        val manager = context.getSystemService(UserManager::class.java)
        // Without a UserManager the lock check is skipped.
        if (manager != null && !manager.isUserUnlocked) return false // store closed until unlock
        val identity = identity() ?: return false
        val secIdentity = identity.secIdentity ?: return false
        val ca = identity.caCertificate ?: return false
        // This is reached only after the unlock check, so it is always the full step list.
        val steps = steps(locked = false, firstUnlocked = true)
        // Pick the relay node for this identity.
        val node = RelaySelector.shared.pick(identity.relayNodes())
        val client = RelayClient(node.relay, secIdentity, ca, identity.chainCertificates)
        // The finally closes the client on every exit, including the early return after own
        // revocation.
        return try {
            var caughtUp = false
            if (NotifyRefreshStep.crl in steps) {
                // A null fetch result leaves caughtUp unchanged, and the remaining steps still
                // run.
                NotifyCRL.fetch(client, identity, now)?.let { result ->
                    if (result.ownRevoked) {
                        NotifyCacheWriter.ownRevoked() // identity revoked: stop
                        // Returns before read markers, chat refresh and pruning run.
                        return true
                    } else {
                        caughtUp = NotifyCacheWriter.writeCRL(result.crl)
                    }
                }
            }
            val reads = if (NotifyRefreshStep.readMarks in steps) fetchReads(client) else emptyMap()
            val didRefresh = NotifyChatBridge.refresh(steps, reads, now)
            if (didRefresh) caughtUp = true
            // Pruning never affects the returned value.
            if (NotifyRefreshStep.prune in steps) PushReplay.prune(now = now)
            caughtUp
        } finally {
            client.close()
        }
    }

    /**
     * Advisory read markers, best-effort: a failed request or a response without a `reads` map
     * yields an empty map; entries without a number are skipped.
     */
    suspend fun fetchReads(client: RelayClient): Map<String, Double> {
        val body = try {
            // A non-map body or any thrown error yields no markers.
            client.get(readsRoute, timeout = 8L) as? Map<*, *> ?: return emptyMap()
        } catch (e: Exception) {
            return emptyMap()
        }
        val markers = body["reads"] as? Map<*, *> ?: return emptyMap()
        val filtered = mutableMapOf<String, Double>()
        for ((key, value) in markers) {
            val name = key as String
            val sequence = chatNumber(value)
            if (sequence != null) filtered[name] = sequence
        }
        return filtered
    }
}
