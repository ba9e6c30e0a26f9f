/*
 * Groups one peer's fixed id with its status text, link metrics, and stream and channel lists.
 */
package com.selbelor.meet.callui

/**
 * Only id must be supplied and cannot be reassigned; every other field starts empty and can be
 * changed in place.
 */
data class NerdPeer(
    val id: String,
    var name: String = "",
    var connection: String = "",
    var quality: String = "",
    var level: String = "",
    var steps: String = "",
    var link: NerdLink = NerdLink(),
    var streams: List<NerdStream> = emptyList(),
    var channels: List<NerdChannel> = emptyList(),
)
