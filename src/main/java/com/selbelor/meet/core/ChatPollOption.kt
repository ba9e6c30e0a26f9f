/*
 * Holds one poll choice with its vote count, built by ChatPoll.from.
 */
package com.selbelor.meet.core

data class ChatPollOption(
    val id: String,
    val text: String,
    val votes: Long,
)
