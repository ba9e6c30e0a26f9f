package com.selbelor.meet.notify

/** Call metadata pushed into the system UI. */
data class CallUpdate(
    val remoteHandle: String,
    val localizedCallerName: String?,
    val hasVideo: Boolean = false,
    /** Whether the call is a telephone call. */
    val tel: Boolean = false,
)
