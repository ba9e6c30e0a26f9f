package com.selbelor.meet.notify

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
            com.selbelor.meet.notify.NotifyCache.loadCallState()
                ?.let { com.selbelor.meet.core.NotifyCallState(it.kinds, it.people, it.titles) }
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
