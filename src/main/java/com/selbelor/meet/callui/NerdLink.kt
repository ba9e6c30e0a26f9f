/*
 * Holds one connection's endpoint labels, relay flag and link metrics as mutable fields.
 */
package com.selbelor.meet.callui

/**
 * Endpoints default to "-" and every metric starts null until a value is assigned.
 */
data class NerdLink(
    var local: String = "-",
    var remote: String = "-",
    var turn: Boolean = false,
    var rtt: Double? = null,
    var outEstimate: Double? = null,
    var up: Double? = null,
    var down: Double? = null,
    var dtls: String? = null,
)
