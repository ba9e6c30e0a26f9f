package com.selbelor.meet.notify

/**
 * The injected device seam the push-service gates read through.
 *
 * It carries only the gate inputs and primitives: the notification cache, the device lock signal
 * (first-unlock gate for refresh work), the person key (null means unprovisioned → reject), and
 * the replay operation.
 */
interface NotifyServiceEnvironment {
    /** The local notification cache, or null when absent/unreadable. */
    fun cache(): NotifyCache?

    /** The on-device person key, or null when unprovisioned. */
    fun personKey(): ByteArray?

    /** The push-seal key a `sk` names, or null when unavailable/unknown. */
    fun sealKey(sk: String): PushSealKey?

    /** True only while the device is locked (first-unlock gate). */
    fun isLocked(): Boolean

    /** Records a replay entry; false when it was already recorded. */
    fun recordReplay(entry: String): Boolean?

    /** The device's DCK for the given hash, or null. */
    fun dck(sha256: ByteArray): NotifyDCK?
}
