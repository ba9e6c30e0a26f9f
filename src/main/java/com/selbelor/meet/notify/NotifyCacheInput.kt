/*
 * Holds the mutable inputs gathered for the notification cache; every field except the user and
 * device has an empty or standard default, so a caller only has to supply those two.
 */
package com.selbelor.meet.notify

import com.selbelor.meet.chate2ee.ChatNotifyExport

/**
 * The conversations, names, meetings, senders and settings that feed the
 * notification cache.
 */
data class NotifyCacheInput(
    var me: String,
    var device: String,
    var convs: MutableList<Conv> = ArrayList(),
    var names: MutableMap<String, String> = LinkedHashMap(),
    var meetings: MutableList<Meeting> = ArrayList(),
    var export: ChatNotifyExport = ChatNotifyExport(),
    var senders: MutableMap<String, NotifyCache.Sender> = LinkedHashMap(),
    var crl: NotifyCache.CRL = NotifyCache.CRL.empty,
    var settled: List<String> = emptyList(),
    var prefs: NotifyCache.Prefs = NotifyCache.Prefs.standard,
) {
    /**
     * Pairs a cache conversation with its lookup key, its member list and a Double last value.
     */
    data class Conv(val key: String, val conv: NotifyCache.Conv, val members: List<String>, val last: Double)

    /**
     * Pairs a cache meeting with its id and a Double end value.
     */
    data class Meeting(val id: String, val meeting: NotifyCache.Meeting, val end: Double)
}
