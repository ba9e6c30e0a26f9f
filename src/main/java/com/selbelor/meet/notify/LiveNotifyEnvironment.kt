/*
 * Supplies the notification code with lock state, push keys, the notify cache, replay records and
 * device chat keys. Most members hand off to PushSeal, PushSealKey, NotifyCache and PushReplay,
 * while isLocked and dck read the shared secure store under the chat-e2ee service. Only the
 * context is held, so calls need no set order.
 */
package com.selbelor.meet.notify

import android.content.Context
import android.os.UserManager
import com.selbelor.meet.chate2ee.ChatE2EE
import com.selbelor.meet.chate2ee.P384
import com.selbelor.meet.core.JSONSerialization
import com.selbelor.meet.core.KeychainGroup
import com.selbelor.meet.core.SecureStore

/**
 * The real [NotifyServiceEnvironment]: the place the notification code touches
 * durable stores and platform state.
 */
internal class LiveNotifyEnvironment(private val context: Context) : NotifyServiceEnvironment {
    override fun isLocked(): Boolean {
        val um = context.getSystemService(UserManager::class.java)
        // A user who is not yet unlocked counts as locked, and the secure store is not consulted.
        if (um != null && !um.isUserUnlocked) return true
        return try {
            // Otherwise the device counts as locked when the push thread key lookup reports
            // UNAVAILABLE, or when the store throws IllegalStateException.
            SecureStore.shared.lookup(
                "com.selbelor.LucidMeet.chat-e2ee",
                KeychainGroup.SharedItem.pushThreadKey.rawValue,
            ).status == SecureStore.Status.UNAVAILABLE
        } catch (e: IllegalStateException) {
            true
        }
    }

    override fun personKey(): ByteArray? = PushSeal.personKey()

    override fun sealKey(sk: String): PushSealKey? = PushSealKey.load(sk)

    override fun cache(): NotifyCache? = NotifyCache.load()

    override fun recordReplay(entry: String): Boolean? = PushReplay.record(entry)

    override fun dck(sha256: ByteArray): NotifyDCK? {
        val d = try {
            SecureStore.shared.data(
                "com.selbelor.LucidMeet.chat-e2ee", KeychainGroup.SharedItem.dck.rawValue,
            )
        } catch (e: IllegalStateException) {
            null
        } ?: return null
        // The stored value must be a JSON array of objects whose base64 "pub" hashes to the given
        // SHA-256, and malformed entries are skipped.
        val arr = JSONSerialization.parseOrNull(d) as? List<*> ?: return null
        for (o in arr) {
            val m = o as? Map<*, *> ?: continue
            val pubB64 = m["pub"] as? String ?: continue
            val pub = ChatE2EE.unb64(pubB64) ?: continue
            if (!ChatE2EE.sha256(pub).contentEquals(sha256)) continue
            // A missing secret or a key that fails to load means no usable DCK,
            // not an error.
            val priv = (m["priv"] as? String)?.let { ChatE2EE.unb64(it) }
            val dck = priv?.let {
                try {
                    NotifyDCK(P384.privateKey(it), pub)
                } catch (e: Exception) {
                    null
                }
            }
            // The first hash match ends the search and returns null if its private key is absent
            // or fails to load.
            return dck
        }
        return null
    }
}
