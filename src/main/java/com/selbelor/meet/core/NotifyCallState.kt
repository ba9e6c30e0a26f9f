package com.selbelor.meet.core

/** Cached call data for notifications, keyed by room id. */
data class NotifyCallState(
    /** Room id → conversation kind. */
    val kinds: Map<String, String>,
    /** Room id → peer id. */
    val people: Map<String, String>,
    /** Room id → meeting title. */
    val titles: Map<String, String>,
)
