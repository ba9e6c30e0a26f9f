package com.selbelor.meet.notify

import com.selbelor.meet.chat.ChatStore
import com.selbelor.meet.chat.NotifyMessageRef
import java.time.Instant

/// Clear-on-read: removes delivered `msg` notifications whose message was deleted or whose conversation has been read. Returns the count removed.
object NotifyClearing {

    /// Message ids this account deleted, taken from the E2EE notify export.
    fun deletedMids(chat: ChatStore?): Set<String> {
        // Without a store there are no deletions, so only read positions can clear.
        if (chat == null) return emptySet()
        val e2ee = chat.e2ee
        return e2ee.st.notifyExport(e2ee.myDevice).deletes.map { it.mid }.toSet()
    }

    /// Pure selection of the delivered ids to remove: by deleted tag, by the cached message's read position, or by the conversation's read position.
    fun toRemove(delivered: List<NotifyDelivered>, reads: Map<String, Double>, convByC: Map<String, String>,
                 messages: Map<String, NotifyMessageRef>, deletedTags: Set<String>): List<String> {
        val clear = mutableListOf<String>()
        for (d in delivered) {
            // Only `msg` notifications are ever removed; every other category is kept.
            if (d.category != "msg") continue
            // A missing `h` becomes the empty tag, which never counts as deleted.
            val tag = d.info["h"] ?: ""
            if (tag.isNotEmpty() && deletedTags.contains(tag)) { clear.add(d.id); continue }
            val ref = messages[tag]
            if (ref != null) {
                /// A gone message clears; otherwise it clears once its conversation is read past it.
                val position = reads[ref.conv]
                // The comparison is inclusive: a message at ts 100.0 clears once the read position
                // is 100.0, but not while it is 99.5.
                if (ref.gone || (position != null && ref.ts <= position)) clear.add(d.id)
                // A cached message decides alone; the thread fallback below is skipped even when
                // it stays.
                continue
            }
            /// Keyed carrier `c` maps to its conversation; without a mapping, the plaintext `chat` value is used.
            val clearConv =
                d.info["c"]?.let { convByC[it] } ?: d.info["chat"]
            val position = clearConv?.let { reads[it] }
            // The delivery time in seconds is compared inclusively with the read position.
            if (position != null && d.date.seconds <= position) clear.add(d.id)
        }
        return clear
    }

    /// Clears delivered notifications using the already fetched `reads`; tag and thread matching needs the person key.
    fun clear(reads: Map<String, Double>, chat: ChatStore?, deleted: Set<String>): Int {
        val delivered = NotifyCenter.delivered()
        // With nothing delivered, the person key is never loaded.
        if (delivered.isEmpty()) return 0
        // Without the person key, the thread map, deleted tags and message index all stay empty,
        // so only the plaintext `chat` value can match a read.
        val bs = PushSeal.personKey()
        var convByC: MutableMap<String, String> = mutableMapOf()
        var deletedTags: Set<String> = emptySet()
        var messages: Map<String, NotifyMessageRef> = emptyMap()
        if (bs != null) {
            /// Conversation keys from the reads, the cache and the chat store, indexed by their thread id.
            var conversationKeys: Set<String> = reads.keys.toSet()
            NotifyCache.load()?.let { conversationKeys = conversationKeys + it.convs.keys }
            chat?.let { conversationKeys = conversationKeys + it.notifyConversationKeys() }
            // When two conversations share a thread id, the one iterated last wins.
            for (conv in conversationKeys) convByC[PushSeal.threadID(bs, conv)] = conv
            deletedTags = deleted.map { PushSeal.tag(bs, "msg", it) }.toSet()
            val instant = Instant.now()
            messages = chat?.notifyIndex(bs, instant) ?: emptyMap()
        }
        val toRemove = toRemove(
            delivered, reads, convByC, messages, deletedTags,
        )
        if (toRemove.isNotEmpty()) NotifyCenter.removeDelivered(toRemove)
        return toRemove.size
    }
}
