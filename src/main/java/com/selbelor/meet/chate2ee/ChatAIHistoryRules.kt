package com.selbelor.meet.chate2ee

/** Which surface owns the AI history display. */
object ChatAIHistoryRules {
    enum class Home { relay, queue, device }

    /**
     * @param covering the conversations the switch covers.
     * @param relayAIHistory the switch's own bit.
     * @param served the conversations the relay serves.
     */
    fun home(covering: List<String>, relayAIHistory: Boolean, served: Set<String>): Home {
        // Empty coverage never yields queue; the switch bit alone picks Relay or device.
        if (covering.isEmpty()) {
            return if (relayAIHistory) Home.relay else Home.device
        }

        // With the switch on, any covered conversation the relay serves puts the home on Relay.
        if (relayAIHistory && covering.any { it in served }) return Home.relay

        // Reached when something is covered but the switch is off or the relay serves none of it.
        return Home.queue
    }
}
