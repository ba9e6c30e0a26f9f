package com.selbelor.meet.chat

import java.util.HashMap

class ChatE2EEGlue {

    /**
     * A chat store's own maps; only clearing the account's state removes entries.
     */
    val localEvents: MutableMap<String, List<Map<String, Any?>>> = HashMap()

    val eventCounters: MutableMap<String, Long> = HashMap()
}
