package com.selbelor.meet.notify

import com.selbelor.meet.core.PhoneInvite

/**
 * Display-ready facts about an incoming call invite, used only to label the
 * ring notification. It does not decide who answers and does no call signaling.
 */
data class IncomingCallInfo(
    val inviteID: String,
    val kind: String,
    val from: String,
    val conv: String,
    /** The room name shown for the call. */
    val room: String,
    /** The caller's display label. */
    val callerName: String,
    /** The caller's number handle, raw — formatted at display time. */
    val handle: String,
    /** How long the call rings before giving up, in milliseconds. */
    val ringMs: Long,
    /** The carrier invite details of a phone call; null otherwise. */
    val phone: PhoneInvite? = null,
)
