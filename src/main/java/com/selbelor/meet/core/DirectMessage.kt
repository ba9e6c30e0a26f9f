/*
 * Immutable record of one direct message with sender name and timestamp.
 */
package com.selbelor.meet.core

data class DirectMessage(
    val id: String,
    val from: String,
    val fromName: String,
    val to: String,
    val text: String,
    val ts: Double,
)
