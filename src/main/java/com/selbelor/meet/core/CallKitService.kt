package com.selbelor.meet.core

/** Hook for surfacing and settling incoming calls. */
interface CallKitService {
    val hasCalls: Boolean
    val inCall: Boolean
    fun reportLive(event: Map<String, Any?>, me: String): Boolean
    fun answerFromApp(inviteID: String): Boolean
    fun declineFromApp(inviteID: String): Boolean
    fun settled(id: String, how: String, device: String, myDevice: String)

    /** Conversation key for the given room, sender and own address. */
    fun convKey(room: String, from: String, me: String): String
}
