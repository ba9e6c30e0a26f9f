package com.selbelor.meet.notify

import com.selbelor.meet.core.ChatCallRoom
import com.selbelor.meet.core.ChatConvKey

/**
 * The core's notification seams, bound to this package's implementations.
 */
object NotifyHooks {

    /**
     * Fully qualified names are needed because this package has its own NotifyCache, NotifyWords
     * and NotifyPreview objects with the same simple names.
     */
    val cache: com.selbelor.meet.core.NotifyCache = object : com.selbelor.meet.core.NotifyCache {
        // Null when nothing is loaded; otherwise the fields are copied into the core type.
        override fun loadCallState(): com.selbelor.meet.core.NotifyCallState? =
            com.selbelor.meet.notify.NotifyCache.load()?.let(::roomState)
    }

    /**
     * The core type is keyed by call room, the cache by conversation: each conversation is put
     * under the room its calls use (a DM's shared room, a channel's room, or the room of a
     * "room:" entry). A DM's room names its peer; only "room:" entries carry a meeting title.
     */
    fun roomState(cache: com.selbelor.meet.notify.NotifyCache): com.selbelor.meet.core.NotifyCallState {
        val kinds = LinkedHashMap<String, String>()
        val people = LinkedHashMap<String, String>()
        val titles = LinkedHashMap<String, String>()
        for ((conv, c) in cache.convs) {
            val key = ChatConvKey.of(conv)
            val room = when {
                conv.startsWith("room:") -> conv.removePrefix("room:")
                key?.scope == ChatConvKey.Scope.dm -> ChatCallRoom.dm(cache.me, key.target)
                key != null -> ChatCallRoom.channel(key.target)
                else -> continue
            }
            if (room.isEmpty()) continue
            kinds[room] = c.kind
            if (key?.scope == ChatConvKey.Scope.dm) people[room] = key.target
            if (conv.startsWith("room:") && c.title.isNotEmpty()) titles[room] = c.title
        }
        return com.selbelor.meet.core.NotifyCallState(kinds, people, titles)
    }

    val words: com.selbelor.meet.core.NotifyWords = object : com.selbelor.meet.core.NotifyWords {
        // Each override forwards to this package's object and converts the result.
        override fun missed(sender: String, conv: String, convKind: String): com.selbelor.meet.core.NotifyText =
            com.selbelor.meet.notify.NotifyWords.missed(sender, conv, convKind)
                .let { com.selbelor.meet.core.NotifyText(it.title, it.body) }

        override fun callerNotice(name: String) = com.selbelor.meet.notify.NotifyWords.callerNotice(name)
    }

    val preview: com.selbelor.meet.core.NotifyPreview = object : com.selbelor.meet.core.NotifyPreview {
        override fun name(raw: String?, principal: String) =
            com.selbelor.meet.notify.NotifyPreview.name(raw, principal)

        override fun clean(s: String) = com.selbelor.meet.notify.NotifyPreview.clean(s)
    }
}
