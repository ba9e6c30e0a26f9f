package com.selbelor.meet.chat

/**
 * The identity and transport that chat and polls operate against.
 */
data class ChatPollContext(
    val target: Target,
    val me: String,
    val isAdmin: Boolean,
    val post: suspend (path: String, body: Map<String, Any?>) -> Map<String, Any?>,
    val get: suspend (path: String, extra: Map<String, String>) -> Map<String, Any?>,
    val encrypted: (suspend (path: String, body: Map<String, Any?>) -> Map<String, Any?>)? = null,
) {
    /** `scope` plus the target-specific body fields for the current [target]. */
    val fields: Map<String, Any>
        get() = when (val t = target) {
            is Target.dm -> mapOf("scope" to "dm", "with" to t.with)
            is Target.channel -> mapOf("scope" to "channel", "channel" to t.id)
            // Room scope sends no identifying field; because Target is sealed, a new subclass
            // breaks this exhaustive when until it gets a branch.
            Target.room -> mapOf("scope" to "room")
        }

    /**
     * Scope of a chat/poll conversation.
     */
    sealed class Target {
        data object room : Target()
        /**
         * The id is sent as the "channel" body field.
         */
        data class channel(val id: String) : Target()
        /**
         * The value is sent as the "with" body field.
         */
        data class dm(val with: String) : Target()
    }
}
