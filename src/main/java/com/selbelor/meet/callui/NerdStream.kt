package com.selbelor.meet.callui

/** One live media stream in the Stats for Nerds panel. */
data class NerdStream(
    val id: String,
    var dir: String = "in",
    var stream: String = "",
    var codec: String? = null,
    var kbps: Double? = null,
    var width: Double? = null,
    var height: Double? = null,
    var fps: Double? = null,
    var nack: Double? = null,
    var pli: Double? = null,
    var dropped: Double? = null,
    var freezes: Double? = null,
    var freezeSec: Double? = null,
    var limit: String? = null,
    var level: Double? = null,
    var lost: Double? = null,
    var loss: Double? = null,
    var jitter: Double? = null,
)
