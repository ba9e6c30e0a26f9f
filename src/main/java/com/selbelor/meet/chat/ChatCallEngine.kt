package com.selbelor.meet.chat

/**
 * The call surface a chat call drives: the current room, whether it is
 * joined, joining a room and starting the camera.
 */
interface ChatCallEngine {
    val room: String
    val joined: Boolean
    /**
     * Suspends, so callers need a coroutine; host is an untyped key-value map.
     */
    suspend fun join(room: String, host: Map<String, Any>)
    fun startCamera()
}
