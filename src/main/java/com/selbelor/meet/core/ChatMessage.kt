/*
 * Models a chat message decoded from a string-keyed map and keeps it current as partial update
 * maps arrive. The companion `invoke` fills every absent field with a default, and `pending`
 * builds local drafts through that same path. `apply` later patches the same mutable instance:
 * some fields are replaced, while replier names and bridge deliveries only grow. `previewText` and
 * `replierName` derive display strings from whatever state the message holds. Construction and
 * merging share the `replierNames` filter, so both paths keep the same kinds of names.
 */
package com.selbelor.meet.core

import com.selbelor.meet.chat.ChatForwardRef
import com.selbelor.meet.chate2ee.ChatAppPayload
import com.selbelor.meet.chate2ee.ChatE2EEMark
import java.util.UUID

/** One chat message. */
data class ChatMessage(
    val id: String,
    var from: String,
    var fromName: String,
    var fromOrg: ChatOrg?,
    var to: String,
    var channel: String,
    var text: String,
    var ts: Double,
    var reactions: Map<String, List<String>>,
    var replyTo: ChatReplyRef?,
    var mentions: List<String>,
    var thread: String?,
    var replies: Long,
    var lastReply: Double?,
    var repliers: List<String>,
    /** External replier id (`ext:` prefix) → display name. */
    var replierNames: Map<String, String>,
    var alsoChannel: Boolean,
    var edited: Double?,
    var deleted: Double?,
    var pinned: ChatPin?,
    var preview: ChatLinkPreview?,
    var files: List<ChatFile>,
    var poll: ChatPoll?,
    var forwarded: ChatForwardRef?,
    var src: ChatBridgeSource?,
    var bridged: Map<String, ChatBridgeDelivery>,
    var pending: Boolean = false,
    var failed: Boolean = false,
    var e2ee: ChatE2EEMark = ChatE2EEMark.none,
    var notSentTo: List<String> = emptyList(),
    var missingBefore: Int = 0,
    var workflow: ChatAppPayload.WorkflowStatus? = null,
    var usedBy: String? = null,
    var imported: Boolean = false,
) {
    /**
     * Deletion is signalled only by a non-null `deleted` timestamp, not by empty text or any other
     * field.
     */
    val isDeleted: Boolean get() = deleted != null

    /** Display name for an external (`ext:`) replier; null for any other id,
     *  "External" when no name is known. */
    fun replierName(id: String): String? {
        // Ids without the prefix get null rather than the fallback, so callers can tell the two
        // cases apart.
        if (!id.startsWith("ext:")) return null
        return replierNames[id] ?: "External"
    }

    /** Merge a live update patch into this message. */
    fun apply(update: Map<String, Any?>) {
        (update["text"] as? String)?.let { text = it }
        // Text is assigned before deletion is handled, so a patch carrying both `text` and
        // `deleted` still leaves the text empty.
        chatNumber(update["edited"])?.let { edited = it }
        chatNumber(update["deleted"])?.let {
            deleted = it
            // Deletion wipes the content fields but keeps sender, timestamps and thread data, so
            // the message still occupies its place.
            text = ""; reactions = emptyMap(); pinned = null; preview = null
            files = emptyList(); forwarded = null
        }
        // `containsKey` is used so that an explicit null in the patch clears the pin, while an
        // absent key leaves it unchanged.
        if (update.containsKey("pinned")) pinned = ChatPin.from(update["pinned"])
        if (update.containsKey("files")) {
            // A present but non-list `files` value empties the attachments; entries that
            // `ChatFile.from` rejects are dropped.
            files = (update["files"] as? List<*> ?: emptyList<Any>())
                .mapNotNull { ChatFile.from(it) }
        }
        // Repliers are replaced wholesale, unlike replier names, which are merged.
        strings(update, "repliers")?.let { repliers = it }
        // Grow-only merge of replier names.
        if (update["replier_names"] != null) replierNames = replierNames + replierNames(update["replier_names"])
        // Grow-only merge of bridge deliveries.
        (update["bridged"] as? Map<*, *>)?.let { bridged = bridged + ChatBridgeDelivery.map(it) }
        // An incoming poll is merged into an existing poll; with no existing poll, the patch
        // becomes the poll.
        ChatPoll.from(update["poll"])?.let { patch -> poll = poll?.merge(patch) ?: patch }
    }

    /** Single-line preview text. */
    val previewText: String get() = when {
        // The branches are checked in priority order, so a deleted poll still shows as deleted.
        isDeleted -> "Message deleted"
        poll != null -> "Poll: ${poll!!.question}"
        text.isNotEmpty() -> text.replace("\n", " ")
        else -> {
            val f = files.firstOrNull() ?: return ""
            // With empty text, two files yield "2 files", one file yields its name, and no files
            // yield "".
            if (files.size > 1) "${files.size} files" else f.name
        }
    }

    companion object {
        operator fun invoke(d: Map<String, Any?>): ChatMessage = ChatMessage(
            id = d.str("id") ?: UUID.randomUUID().toString().uppercase(),
            from = d.str("from") ?: "",
            fromName = d.str("from_name") ?: "",
            fromOrg = ChatOrg.from(d["from_org"]),
            to = d.str("to") ?: "",
            channel = d.str("channel") ?: "",
            text = d.str("text") ?: "",
            ts = chatNumber(d["ts"])?.toDouble() ?: (System.currentTimeMillis() / 1000.0),
            reactions = stringLists(d["reactions"]) ?: emptyMap(),
            replyTo = ChatReplyRef.from(d["reply_to"]),
            mentions = strings(d, "mentions") ?: emptyList(),
            thread = d.str("thread")?.takeIf { it.isNotEmpty() },
            replies = chatInt(d["replies"], 0x7FFFFFFF) ?: 0,
            lastReply = chatNumber(d["last_reply"]),
            repliers = strings(d, "repliers") ?: emptyList(),
            replierNames = replierNames(d["replier_names"]),
            alsoChannel = d.bool("also_channel") ?: false,
            edited = chatNumber(d["edited"]),
            deleted = chatNumber(d["deleted"]),
            pinned = ChatPin.from(d["pinned"]),
            preview = ChatLinkPreview.from(d["preview"]),
            files = (d["files"] as? List<*> ?: emptyList<Any>()).mapNotNull { ChatFile.from(it) },
            poll = ChatPoll.from(d["poll"]),
            forwarded = ChatForwardRef.plain(d["fwd"]),
            src = ChatBridgeSource.from(d["src"]),
            bridged = ChatBridgeDelivery.map(d["bridged"]),
            imported = d.bool("imported") ?: false,
        )

        /** Locally created message, marked pending until sent. */
        fun pending(
            pendingID: String, from: String, fromName: String, text: String,
            replyTo: ChatReplyRef?, thread: String?,
        ): ChatMessage {
            // Going through `invoke` gives the draft the same defaults as decoded messages,
            // including a current timestamp.
            val m = invoke(mapOf("id" to pendingID, "from" to from, "from_name" to fromName, "text" to text))
            m.replyTo = replyTo
            // The thread is assigned as given, so it skips the empty-string normalisation that
            // `invoke` applies.
            m.thread = thread
            m.pending = true
            return m
        }

        /** Keeps only `ext:` keys whose cleaned name (≤80 chars) is non-empty. */
        fun replierNames(value: Any?): Map<String, String> {
            val raw = value as? Map<*, *> ?: return emptyMap()
            return buildMap {
                for ((k, v) in raw) {
                    // Non-string and non-`ext:` keys are skipped silently instead of failing the
                    // whole map.
                    val id = k as? String ?: continue
                    if (!id.startsWith("ext:")) continue
                    val name = ChatBridge.clean(v, 80)
                    // Names that are empty after cleaning are dropped, so `replierName` falls back
                    // to "External" for those ids.
                    if (name.isNotEmpty()) put(id, name)
                }
            }
        }
    }
}
