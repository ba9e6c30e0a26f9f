package com.selbelor.meet.core

// A chat message's source conversation as reported on the wire: platform,
// link, platform user id, display name and optional org.
data class ChatBridgeSource(
    val platform: String,
    val link: String,
    val user: String,
    val name: String,
    val org: ChatOrg?,
) {
    /**
     * An empty or unknown platform reads as "External app".
     */
    val platformName: String get() = ChatBridge.platformName(platform)

    // The ext:<platform>:<user> replier id; null unless both parts are present.
    val replierID: String?
        get() = if (platform.isNotEmpty() && user.isNotEmpty()) "ext:$platform:$user" else null

    companion object {
        /**
         * Input that is not a map yields null. Missing strings become "", so replierID stays null
         * unless both platform and user arrive. Only name is cleaned.
         */
        fun from(value: Any?): ChatBridgeSource? = (value as? Map<String, Any?>)?.let {
            ChatBridgeSource(
                platform = it.str("platform") ?: "",
                link = it.str("link") ?: "",
                user = it.str("user") ?: "",
                name = ChatBridge.clean(it["name"], ChatBridge.nameCap),
                org = ChatBridge.org(it["org"]),
            )
        }
    }
}
