/*
 * Wraps a BaseKeyProvider, forwarding keys to its rtcKeyProvider and holding one current key index
 * for all participants, and calls onCurrentIndex when that index changes.
 */
package com.selbelor.meet.call

import io.livekit.android.e2ee.BaseKeyProvider
import io.livekit.android.e2ee.KeyProvider
import livekit.org.webrtc.FrameCryptorKeyProvider

/**
 * Key provider that tracks its own current key index and reports changes to
 * [onCurrentIndex]; everything else is delegated to [base].
 */
class CallKeyProvider(
    private val base: BaseKeyProvider,
) : KeyProvider by base {
    var onCurrentIndex: ((Int) -> Unit)? = null
    @Volatile private var current = 0

    fun setKey(keyData: ByteArray, participantId: String, index: Int) {
        base.rtcKeyProvider.setKey(participantId, index, keyData)
    }

    fun setCurrentKeyIndex(index: Int) {
        // Only a change notifies: with current at 0, passing 0 does nothing, while passing 2
        // stores and reports 2.
        if (current != index) {
            current = index
            onCurrentIndex?.invoke(index)
        }
    }

    override fun getLatestKeyIndex(participantId: String): Int = current
}
