/*
 * Plain record pairing an attendee's principal and name with a response string, without
 * serialization support.
 */
package com.selbelor.meet.core

data class ChatAttendee(
    val principal: String,
    val name: String,
    val response: String,
)
