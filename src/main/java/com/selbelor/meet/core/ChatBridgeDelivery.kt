package com.selbelor.meet.core

// How a transcript line fared on the chat side. Wire shape: {state, reason}.
// The reason is cleaned on the way in. A non-map value decodes to null.
data class ChatBridgeDelivery(val state: String, val reason: String) {
    companion object {
        fun from(value: Any?): ChatBridgeDelivery? {
            val dict = value as? Map<String, Any?> ?: return null
            // A missing state defaults to "queued", so the line reads as not yet sent. A missing
            // reason becomes "".
            return ChatBridgeDelivery(
                state = dict.str("state") ?: "queued",
                reason = ChatBridge.clean(dict["reason"], ChatBridge.reasonCap)
            )
        }

        /**
         * Input that is not a map yields an empty map.
         */
        fun map(value: Any?): Map<String, ChatBridgeDelivery> {
            val dict = value as? Map<*, *> ?: return emptyMap()
            val out = mutableMapOf<String, ChatBridgeDelivery>()
            for (entry in dict) {
                val key = entry.key
                // Entries whose value is not a map are dropped rather than stored.
                ChatBridgeDelivery.from(entry.value)?.let { out[key as String] = it }
            }
            return out
        }
    }
}
