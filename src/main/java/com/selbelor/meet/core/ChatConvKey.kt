package com.selbelor.meet.core

/**
 * The address of one chat conversation: a direct message with a person, or a channel.
 *
 * [id] is the stored and wire form, `dm:<principal>` or `channel:<id>`, the same key form used
 * by notify prefs, pinned conversations, typing and threads; [of] reads it back.
 */
data class ChatConvKey(val scope: Scope, val target: String) {
    enum class Scope { dm, channel }

    val id: String get() = "${scope.name}:$target"

    /** The relay body fields that address this conversation: `scope` plus `with` or `channel`. */
    val fields: Map<String, String>
        get() = if (scope == Scope.dm) linkedMapOf("scope" to "dm", "with" to target)
        else linkedMapOf("scope" to "channel", "channel" to target)

    companion object {
        fun dm(principal: String) = ChatConvKey(Scope.dm, principal)

        fun channel(id: String) = ChatConvKey(Scope.channel, id)

        /**
         * Parses `dm:<principal>` or `channel:<id>`. Any other prefix (`room:`, `meeting:`,
         * `sms:`) or an empty target gives null.
         */
        fun of(id: String): ChatConvKey? {
            val scope = Scope.entries.firstOrNull { id.startsWith("${it.name}:") } ?: return null
            val target = id.substring(scope.name.length + 1)
            return if (target.isEmpty()) null else ChatConvKey(scope, target)
        }
    }
}
