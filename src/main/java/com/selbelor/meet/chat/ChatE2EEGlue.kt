package com.selbelor.meet.chat

import java.util.HashMap

object ChatE2EEGlue {

    /**
     * Process-wide maps on this singleton; nothing here ever removes entries.
     */
    val localEvents: MutableMap<String, List<Map<String, Any?>>> = HashMap()

    val eventCounters: MutableMap<String, Long> = HashMap()
}
