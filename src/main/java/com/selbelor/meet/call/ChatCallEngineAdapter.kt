package com.selbelor.meet.call

import com.selbelor.meet.chat.ChatCallEngine

/**
 * Adapter from the call engine to the Chat module's narrow seam.
 */
internal object ChatCallEngineAdapter : ChatCallEngine {
    /**
     * Returns the current value each time, not a stream of changes.
     */
    override val room: String
        get() = CallEngine.shared.room.value

    override val joined: Boolean
        get() = CallEngine.shared.joined.value

    /**
     * Suspends until the engine's join returns, and its exceptions reach the caller.
     */
    override suspend fun join(room: String, host: Map<String, Any>) {
        CallEngine.shared.join(room, host)
    }

    override fun startCamera() = CallEngine.shared.startCamera()
}
