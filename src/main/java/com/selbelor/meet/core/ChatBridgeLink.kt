package com.selbelor.meet.core

// A meeting's live chat link as reported on the wire. `id` is required; the
// optional org is decoded from {id, label}. A null org means plain platform
// copy in the chip and notice.
data class ChatBridgeLink(
    val id: String,
    val channel: String,
    val platform: String,
    val org: ChatOrg?,
    val target: String,
    val state: String,
    val reason: String,
    val notice: String,
    val mode: String,
) {
    /**
     * Only the exact string counts. from() turns a missing state into "active".
     */
    val isActive: Boolean get() = state == "active"
    val platformName: String get() = ChatBridge.platformName(platform)

    // Chip copy: the platform (or Google Chat mode) plus the org label if any.
    val chipText: String
        get() {
            // Google Chat shows its mode instead of the plain platform name.
            val base = if (platform == "gchat") gchatChip(mode) else this.platformName
            // The label joins with a middle dot, for example "Slack · Sales".
            return org?.let { "$base \u00b7 ${it.label}" } ?: base
        }

    // The one-time linked notice.
    val linkedNotice: String
        get() {
            // With no usable target label, the notice reads "a conversation".
            val about = target.ifEmpty { "a conversation" }
            val orgClause = org?.let { " (${it.label})" } ?: ""
            return "Linked to $about in ${this.platformName}$orgClause. Messages here are " +
                "copied to ${this.platformName} and are not end-to-end encrypted."
        }

    companion object {
        /**
         * The channel argument is used only when the wire has no string channel.
         */
        fun from(value: Any?, channel: String = ""): ChatBridgeLink? {
            val dict = value as? Map<String, Any?> ?: return null
            val id = dict.str("id")
            if (id.isNullOrEmpty()) return null
            // When a nested target map is present, only its label is read, even if empty. The flat
            // keys are then ignored.
            val targetDict = dict.dict("target")
            // Nested {target:{label}} first; otherwise the first present of
            // target.label, target_label, label, then a bare target value.
            val targetLabel = if (targetDict != null) {
                ChatBridge.clean(targetDict["label"], ChatBridge.labelCap)
            } else {
                // Precedence is by non-null, not non-empty, so an empty string under target.label
                // still wins.
                val nested = dict["target.label"] ?: dict["target_label"]
                ChatBridge.clean(nested ?: dict["label"] ?: dict["target"], ChatBridge.labelCap)
            }
            // Any mode other than "space", including a missing one, becomes "mentions".
            return ChatBridgeLink(
                id = id,
                channel = dict.str("channel") ?: channel,
                platform = dict.str("platform") ?: "",
                org = ChatBridge.org(dict["org"]),
                target = targetLabel,
                state = dict.str("state") ?: "active",
                reason = ChatBridge.clean(dict["reason"], ChatBridge.reasonCap),
                notice = ChatBridge.clean(dict["notice"], ChatBridge.noticeCap),
                mode = if (dict.str("mode") == "space") "space" else "mentions",
            )
        }

        fun gchatChip(mode: String): String = if (mode == "space") "Google Chat: every message" else "Google Chat: mentions only"

        // Status line for a delivery; null when a sent line has no reason.
        fun deliveryLine(d: ChatBridgeDelivery, platformName: String): String? = when (d.state) {
            "sent" -> d.reason.takeIf { it.isNotEmpty() }
            "queued" -> "Not sent to $platformName yet"
            else -> if (d.reason.isEmpty()) {
                "Not sent to $platformName"
            } else {
                "Not sent to $platformName: ${d.reason}"
            }
        }
    }
}
