package com.selbelor.meet.chat

import kotlinx.serialization.Serializable

// A "remind me of this" alarm for a chat message. The stable `id` is `conv|message`. `thread` is an optional thread pointer for
// the message the reminder was set on.
@Serializable
data class ChatReminder(
  var conv: String,
  var message: String,
  var thread: String? = null,
  var fromName: String,
  var text: String,
  var ts: Double,          // the message's own time
  var due: Double,         // when the reminder fires
  var created: Double,     // when the reminder was set
  var fired: Boolean,
) {
  /**
   * Derived from conversation and message, so a second reminder on the same message gets the same
   * id; sorting uses it to break ties.
   */
  val id: String get() = "$conv|$message"
}
