package com.selbelor.meet.core

/** A bridged (non-E2EE) DM conversation on the client side. */
data class ChatBridgedDM(val link: String, val platform: String, val name: String, val org: ChatOrg?) {
    val platformName: String get() = ChatBridge.platformName(platform)
    /**
     * An empty name reads as "someone", and the org suffix is left out when org is null.
     */
    val header: String get() = "Not end-to-end encrypted: chat with ${name.ifEmpty { "someone" }} in $platformName${org?.let { " (${it.label})" } ?: ""}."
    companion object {
        /**
         * Accepts only "bdm:" followed by exactly 16 lowercase hex digits. Uppercase hex, other
         * lengths and other prefixes all return false.
         */
        fun isBDMID(id: String): Boolean {
            if (!id.startsWith("bdm:")) return false
            val hex = id.drop(4)
            return hex.length == 16 && hex.all { it in '0'..'9' || it in 'a'..'f' }
        }
        /** Build from a bdm block; null unless the channel id is a bridged-DM id and the value is a map. */
        fun from(value: Any?, channel: String): ChatBridgedDM? {
            if (!isBDMID(channel)) return null
            val m = value as? Map<*, *> ?: return null
            return ChatBridgedDM(
                link = channel.drop(4),
                platform = str(m, "platform") ?: "",
                name = ChatBridge.clean(m["name"], 80),
                org = ChatBridge.org(m["org"])
            )
        }
    }
}
