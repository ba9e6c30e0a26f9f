/*
 * Carries the data of one notification tap as an immutable value.
 */
package com.selbelor.meet.core

/**
 * All parameters have defaults, so a request can be built from a partial payload; only chat,
 * message and meeting may be null.
 */
data class NotifyTapRequest(
    val category: String = "",
    val action: String = "com.apple.UNNotificationDefaultActionIdentifier",
    val text: String = "",
    val title: String = "",
    val c: String = "",
    val h: String = "",
    val id: String = "",
    val room: String = "",
    val chat: String? = null,
    val message: String? = null,
    val meeting: String? = null,
)
