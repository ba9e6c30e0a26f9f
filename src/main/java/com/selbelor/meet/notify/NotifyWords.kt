/*
 * Turns the raw fields of a push, such as sender, conversation name and kind, meeting title and
 * start, into the English strings a notification shows. Message, call and meeting builders return
 * a NotifyText of title, subtitle and body, while the other helpers return single strings. A
 * conversation kind of "dm" drops the conversation name, and an empty conversation or title
 * switches to wording that leaves the name out. Times are formatted with US English patterns in
 * the given zone, or the system default when none is given.
 */
package com.selbelor.meet.notify

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Every string a notification can carry. Each builder produces the text that is
 * shown as the notification title, subtitle and body, or as a caller name.
 */
object NotifyWords {

    // ---- Messages -------------------------------------------------------

    fun message(
        sender: String, conv: String, convKind: String,
        mention: Boolean, reply: Boolean, body: NotifyMessageBody,
    ): NotifyText {
        // In a DM the subtitle starts empty, and anywhere else it starts as the conversation name,
        // so conv "Design" gives the subtitle "Design".
        val isDm = convKind == "dm"
        var context = if (isDm) "" else conv
        // A mention or reply in a channel becomes the context line.
        if (!isDm && body != NotifyMessageBody.NotVerified) {
            // A mention wins over a reply when both flags are set, so conv "Design" gives
            // "Mentioned you in Design". A NotVerified body skips this block and keeps the plain
            // conversation name.
            if (mention) {
                context = if (conv.isEmpty()) "Mentioned you" else "Mentioned you in $conv"
            } else if (reply) {
                context = if (conv.isEmpty()) "Replied to you" else "Replied to you in $conv"
            }
        }
        // Only a Text body shows the sender's own words; the other cases give generic wording.
        val text = when (body) {
            is NotifyMessageBody.Text -> body.text
            // With previews off, a DM reads "Sent you a message" and a channel reads "Sent a
            // message".
            NotifyMessageBody.PreviewsOff ->
                if (isDm) "Sent you a message" else "Sent a message"
            // An unverified message gets the same neutral line in a DM and in a channel.
            NotifyMessageBody.NotVerified -> "Sent a message"
        }
        return NotifyText(title = sender, subtitle = context, body = text)
    }

    /**
     * Shared by missed and incomingAlert. A DM or an unnamed conversation gets the generic line,
     * and otherwise conv "Design" gives "Call in Design".
     */
    private fun callBody(conv: String, convKind: String): String {
        if (convKind == "dm" || conv.isEmpty()) return "Lucid Meet call"
        return "Call in $conv"
    }

    /** The name CallKit shows as the caller. */
    fun callKitName(
        kind: String, sender: String, conv: String, convKind: String, title: String,
    ): String = when (kind) {
        "live" -> if (title.isEmpty()) "$sender: call in progress" else "$sender: $title"
        else -> if (convKind != "dm" && conv.isNotEmpty()) "$sender in $conv" else sender
    }

    // ---- Calls ----------------------------------------------------------

    fun missed(sender: String, conv: String, convKind: String): NotifyText =
        NotifyText(title = "Missed call from $sender", subtitle = "",
            body = callBody(conv, convKind))

    fun incomingAlert(
        kind: String, sender: String, conv: String, convKind: String,
        title: String, others: Int,
    ): NotifyText {
        // The "live" kind asks the user to join a call already under way. Every other kind is
        // worded as a ringing call.
        if (kind == "live") {
            // others counts the people besides the sender, so others = 2 gives "3 people are in
            // the call". A non-empty title replaces the count.
            val who = if (title.isEmpty()) "${others + 1} people are in the call"
                      else "$title is in progress"
            return NotifyText("$sender invited you to join a call", "", who)
        }
        return NotifyText("$sender is calling", "", callBody(conv, convKind))
    }

    /** The notice for a caller whose call could not ring. */
    fun callerNotice(name: String): String =
        "$name can't be rung right now. They will see your invitation."

    // ---- Meetings -------------------------------------------------------

    fun `when`(date: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        date.atZone(zone)
            .format(DateTimeFormatter.ofPattern("EEE, MMM d, h:mm a", Locale.US))
            .replace('\u202F', ' ')   // the formatter may put a narrow no-break space before AM/PM

    /**
     * Time of day only, such as "9:05 AM". The reminder body uses it after the start is already
     * implied.
     */
    fun time(date: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        date.atZone(zone)
            .format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
            .replace('\u202F', ' ')

    fun meeting(
        kind: String, sender: String, title: String, start: Instant,
        zone: ZoneId = ZoneId.systemDefault(),
    ): NotifyText {
        // Formatted once as weekday, month, day and 12-hour time, then reused by the invite,
        // update and cancel branches.
        val whenStr = `when`(start, zone)
        // Any kind other than invite, update or cancel falls to the reminder wording. That wording
        // says 5 minutes whatever the start is.
        return when (kind) {
            "invite" -> NotifyText(
                "Meeting invite from $sender", "",
                if (title.isNotEmpty()) "$title, $whenStr" else whenStr,
            )
            "update" -> NotifyText(
                if (title.isEmpty()) "$sender changed a meeting" else "$sender changed $title",
                "", "Now $whenStr",
            )
            "cancel" -> NotifyText(
                if (title.isEmpty()) "$sender canceled a meeting" else "$sender canceled $title",
                "", whenStr,
            )
            else -> NotifyText(
                if (title.isEmpty()) "A meeting starts in 5 minutes"
                else "$title starts in 5 minutes", "",
                "${time(start, zone)}, organized by $sender",
            )
        }
    }

    // ---- Fallbacks ------------------------------------------------------

    /** The generic text for a notification kind when nothing more specific is at hand. */
    fun fallback(kind: String): String = when (kind) {
        "msg" -> "New message"
        "call" -> "Incoming call"
        "missed" -> "Missed call"
        "invite" -> "New meeting invite"
        "update" -> "Meeting changed"
        "cancel" -> "Meeting canceled"
        "remind" -> "Meeting starts in 5 minutes"
        "live" -> "Invitation to join a call"
        else -> "Lucid Meet"
    }

    /** Sent back to the person who wrote a reply we could not deliver. */
    fun replyNotSent(name: String, kept: Boolean): String =
        "Your reply to $name was not sent." +
            if (kept) " Open Lucid to send it." else ""
}
