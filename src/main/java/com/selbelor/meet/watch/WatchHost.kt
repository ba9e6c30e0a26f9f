package com.selbelor.meet.watch

/**
 * The seam between the watch surface and the client that owns the calls and chats.
 */
interface WatchHost {
    /** Whether the host knows `chat`. */
    fun watchHasChat(chat: String): Boolean
    /** Whether an invite with this `id` is open. */
    fun watchHasInvite(id: String): Boolean
    /** Are we currently in a call? */
    val watchInCall: Boolean
    /** This device's incoming-call gate. */
    fun watchGate(): WatchGate.Result
    /** Answer an invite's call. `id` is the invite id. */
    fun watchAnswer(id: String)
    /** Decline an invite's call. */
    fun watchDecline(id: String)
    /** Leave the current call. */
    suspend fun watchLeave()
    /** Set or clear call-mute. */
    fun watchMute(on: Boolean)
    /** Set the user's status. */
    suspend fun watchSetStatus(state: String)
    /** The messages of one chat; null when the chat is not readable. */
    suspend fun watchMessages(chat: String): List<WatchMessage>?
    /** Send a message into a chat. Returns null once sent, else a sentence saying why not. */
    suspend fun watchSend(text: String, chat: String): String?
}
