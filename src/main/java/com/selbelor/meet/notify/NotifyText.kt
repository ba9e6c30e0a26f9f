/*
 * Groups a notification's title, subtitle and body text as immutable values.
 */
package com.selbelor.meet.notify

data class NotifyText(
    val title: String,
    val subtitle: String,
    val body: String,
)
