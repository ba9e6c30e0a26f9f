package com.selbelor.meet.chat

/**
 * What a chat document holds once its edits are folded: its type ("list" for a list, anything
 * else a canvas), its title and the canvas text as formatted runs. They are read from the Yjs
 * document's root map `meta` (keys `type` and `title`) and its root text `body`; an empty
 * document gives empty values.
 */
data class ChatDocContent(
    val type: String = "",
    val title: String = "",
    val body: List<ChatDocRun> = emptyList(),
) {
    companion object {
        internal fun read(doc: YDoc): ChatDocContent {
            val meta = YParent.Root("meta")
            return ChatDocContent(
                type = string(doc.mapValue(meta, "type")),
                title = string(doc.mapValue(meta, "title")),
                body = doc.runs(YParent.Root("body")),
            )
        }

        // A plain string value, or "" for anything else.
        private fun string(c: YContent?): String = ((c as? YContent.Value)?.value as? YAny.StringValue)?.value ?: ""
    }
}
