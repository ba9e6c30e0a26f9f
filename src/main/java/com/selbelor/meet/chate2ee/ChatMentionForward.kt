package com.selbelor.meet.chate2ee

// ===========================================================================
// E2EE @-mention forwarding
// ===========================================================================
object ChatMentionForward {
    // Builds the app payload with the text, the byte-sorted mentions and the mention-forward tag.
    fun payload(text: String, mentions: List<String>, conv: String, ref: String, thread: String): CJSON =
        CJSON.obj(
            "t" to CJSON.str(text),
            "m" to CJSON.array(ChatE2EE.byteSorted(mentions).map { CJSON.str(it) }),
            "mf" to ChatAppPayload.MentionForward(conv, ref, thread).json,
        )

    // The mention fan-out targets only linked apps that are mentioned.
    fun targets(mentions: List<String>, linked: List<ChatConversationApp>): List<ChatConversationApp> =
        linked.filter { it.linked && mentions.contains(it.principal) }
}
