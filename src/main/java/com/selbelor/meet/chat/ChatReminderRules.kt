package com.selbelor.meet.chat

// Pure policy for chat reminders: ordering and due-eligibility. The caller supplies `now`.
object ChatReminderRules {
  // Length limit for the stored message text.
  const val snippet = 300

  // Cap on the number of stored reminders.
  const val maxItems = 500

  // Sorted by due time; the id breaks ties so the order is total.
  fun sorted(list: List<ChatReminder>): List<ChatReminder> =
    list.sortedWith { a, b -> if (a.due == b.due) a.id.compareTo(b.id) else a.due.compareTo(b.due) }

  // The reminders that should fire now: not yet fired and at or past their due time.
  fun due(list: List<ChatReminder>, now: Double): List<ChatReminder> =
    list.filter { !it.fired && it.due <= now }

  // The in-app activity title for a firing reminder: "Reminder: " prefixed to the quoted text, newlines squashed and kept to one line.
  fun activityTitle(text: String): String {
    // Only "\n" is replaced, each with one space, so "a\nb" becomes "a b".
    val oneLine = text.replace("\n", " ")
    // Up to 80 characters are kept whole; a 100-character text keeps 79 plus "...", 82 in all.
    return "Reminder: " + if (oneLine.length <= 80) oneLine else oneLine.take(79) + "..."
  }
}
