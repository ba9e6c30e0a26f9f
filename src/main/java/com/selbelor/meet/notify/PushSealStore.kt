package com.selbelor.meet.notify

import com.selbelor.meet.core.Defaults
import com.selbelor.meet.core.KeychainGroup
import com.selbelor.meet.core.SecureStore
import com.selbelor.meet.crypto.SecKey
import java.time.Instant

object PushSealStore {
    /** Rotate the writing key after this long. */
    const val rotateAfter = 90 * 24 * 3600.0

    /** Keep a retired alias this much longer, for riders already in flight. */
    const val keepPrevious = 7 * 24 * 3600.0

    /** The two rotation-slot aliases. */
    private val current = KeychainGroup.SharedItem.pushSeal.rawValue
    private val previous = KeychainGroup.SharedItem.pushSealPrev.rawValue

    /** Defaults keys. */
    private const val slotKey = "push_seal_slot"
    private const val createdKey = "push_seal_created"
    private const val prevKey = "push_seal_prev_since"

    private var custom: Defaults? = null

    /** Where the write-alias choice and rotation timer live; replaceable. */
    var defaults: Defaults
        get() = custom ?: Defaults.standard
        set(value) { custom = value }

    private val store: SecureStore?
        get() = try { SecureStore.shared } catch (e: IllegalStateException) { null }

    // ---- slots -----------------------------------------------------------

    fun currentAlias(): String =
        if (defaults.string(slotKey) == previous) previous else current

    /**
     * Always the opposite slot to currentAlias().
     */
    fun previousAlias(): String =
        if (currentAlias() == current) previous else current

    /** The two rotation SLOTS, current first. */
    fun aliases(): List<String> = listOf(currentAlias(), previousAlias())

    /** The stored key for [alias], or null. */
    fun secKey(alias: String): SecKey? = store?.loadKey(alias)

    // ---- write side --------------------------------------------------------

    /** The key new riders are sealed to — made on first need. */
    @Synchronized
    fun current(): PushSealKey {
        val held = secKey(currentAlias())
        val loaded = held?.let { PushSealKey.of(it) }
        if (loaded != null) return loaded
        // Missing or unusable, or first run — make a replacement.
        val made = make(currentAlias())
        return PushSealKey.of(made) ?: error("the seal key has no public half")
    }

    /** Makes a fresh key under [alias]. */
    private fun make(alias: String): SecKey {
        // Reads return null when the store is not installed, but making a key throws.
        val s = store ?: throw IllegalStateException("SecureStore.install was not called")
        return s.makeKey(alias, true)
    }

    /**
     * Rotate the writing key once it has aged out. The previous SLOT is kept
     * for [keepPrevious] so in-flight riders still open, then destroyed.
     * Returns true when a rotation happened.
     */
    @Synchronized
    fun rotateIfDue(now: Instant): Boolean {
        val nowS = now.seconds
        // First retire the OLD previous once its grace ends, freeing its slot.
        defaults.double(prevKey)?.let { since ->
            if (nowS - since > keepPrevious) {
                store?.deleteKey(previousAlias())
                defaults.remove(prevKey)
            }
        }
        val cur = secKey(currentAlias())
        // Nothing is made here; current() creates the key on its next call.
        if (cur == null) {
            // No usable key yet — its age starts now.
            defaults.set(createdKey, nowS)
            return false
        }
        // A key with no recorded creation time starts ageing now instead of rotating at once.
        val since = defaults.double(createdKey) ?: nowS
        if (defaults.double(createdKey) == null) defaults.set(createdKey, nowS)
        // For example, with created 0 and now 7,776,000, the check is not less than rotateAfter,
        // so rotation happens at exactly 90 days.
        if (nowS - since < rotateAfter) return false
        // Age out: drop the SLOT we are about to reuse (the OLD previous),
        // writing into it. If that fresh key cannot be made, do NOT flip the
        // live write alias (a half-failed rotation must not strand riders mid flight).
        val stale = previousAlias()
        store?.deleteKey(stale)
        try {
            make(stale)
        } catch (e: Exception) {
            // slotKey and createdKey stay unchanged, so writes keep using the current key and the
            // next call retries. The old previous slot has already been deleted.
            return false
        }
        defaults.set(slotKey, stale) // the fresh key is live — point writes at it first,
        defaults.set(prevKey, nowS) // the retired key's grace starts now,
        defaults.set(createdKey, nowS) // and the fresh key's age starts at zero.
        return true
    }
}
