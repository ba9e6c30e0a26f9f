package com.selbelor.meet.core

/** The shared chat-e2ee items in the secure store. */
object KeychainGroup {

    /** The secure-store service that holds the shared non-key items. */
    const val chatService = "com.selbelor.LucidMeet.chat-e2ee"

    /** The shared secrets. */
    enum class SharedItem(val rawValue: String) {
        /**
         * Each raw value is the item's tag or account name; changing it leaves existing stored
         * items out of reach of wipeShared.
         */
        pushSeal("push-seal"),
        pushSealPrev("push-seal-prev"),
        pushThreadKey("push-thread-key"),
        dck("dck"),
        notifyCacheKey("notify-cache-key");

        /** Items stored as keys rather than as data. */
        val isKey: Boolean get() = this == pushSeal || this == pushSealPrev
    }

    /** The raw values of every shared item. */
    val sharedItems: Set<String> = SharedItem.entries.map { it.rawValue }.toSet()

    /** Remove every shared item from [store]: keys are deleted, the rest removed from [chatService]. */
    fun wipeShared(store: SecureStore = SecureStore.shared) {
        for (item in SharedItem.entries) {
            // The two push-seal items are deleted as keys by tag; the other three are removed as
            // data from chatService.
            if (item.isKey) {
                store.deleteKey(item.rawValue)
            } else {
                store.remove(chatService, item.rawValue)
            }
        }
    }
}
