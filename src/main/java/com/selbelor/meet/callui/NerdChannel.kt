package com.selbelor.meet.callui

/** One data channel in the Stats for Nerds panel: its label and state, bytes so far and rates. */
data class NerdChannel(
    val id: String,
    var label: String = "",
    var state: String = "",
    var bytesSent: Double? = null,
    var bytesReceived: Double? = null,
    var kbpsUp: Double? = null,
    var kbpsDown: Double? = null,
)
