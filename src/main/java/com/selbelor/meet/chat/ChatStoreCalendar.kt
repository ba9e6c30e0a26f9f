package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatActivity
import com.selbelor.meet.core.ChatMeeting
import com.selbelor.meet.core.ChatMeetingLink
import com.selbelor.meet.core.MeetError
import com.selbelor.meet.core.NotifyCategory
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.notify.NotifyCenter
import com.selbelor.meet.notify.NotifyContent
import com.selbelor.meet.notify.NotifyPreview
import com.selbelor.meet.notify.NotifyWords
import com.selbelor.meet.notify.PushSeal
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.TimeZone

val ChatMeeting.startDate: Instant get() = Instant.ofEpochMilli(startMillis)

/// The meetings visible to me, from a week before today to two months after it.
suspend fun ChatStore.loadMeetings() {
    val (relay, session) = relayOrNull() ?: return
    // This is midnight in the device's zone, in epoch seconds, which is the unit the relay query
    // uses.
    val startOfToday = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
    try {
        val from = startOfToday - 7 * 86400.0
        // from is today minus seven days, so this ends sixty days after today: a week before plus
        // 67 days.
        val to = from + 67 * 86400.0 // today plus two months
        val json = relay.get(
            "/v1/meetings",
            mapOf("session" to session, "from" to from.toLong().toString(), "to" to to.toLong().toString()),
        )
        val raw = json["meetings"] as? List<Any?> ?: emptyList<Any?>()
        // Entries that ChatMeeting.from cannot read are skipped instead of failing the load.
        meetings = raw.mapNotNull { ChatMeeting.from(it) }
        meetingsNote = ""
    } catch (e: Exception) {
        // On failure the previous meetings stay in place and only the note changes.
        meetingsNote = e.localizedDescription
    }
}

/// Meetings on one calendar day, soonest first.
fun ChatStore.meetings(day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): List<ChatMeeting> =
    meetings.filter { it.startDate.atZone(zone).toLocalDate() == day }
        .sortedBy { it.start }

/// The next meeting to start: none when canceled, declined by me, or over;
/// otherwise the earliest meeting beginning within an hour.
val ChatStore.upNext: ChatMeeting?
    get() {
        // start - now goes negative once a meeting has begun, so a meeting already under way stays
        // up next until it ends.
        val now = chatNow()
        return meetings
            .filter { it.canceled == null && it.end > now && it.start - now <= 3600 }
            .filter { it.response(me) != "decline" }
            .minByOrNull { it.start }
    }

/// Schedule a meeting on the relay and refresh the calendar. Returns the scheduled meeting.
suspend fun ChatStore.schedule(
    title: String,
    start: Instant,
    end: Instant,
    attendees: List<String>,
    cohosts: List<String>,
    description: String,
    recurrence: String,
    phone: Boolean,
): ChatMeeting {
    val (relay, session) = relay()
    val tz = TimeZone.getDefault().id
    val body = meetingCreateBody(
        session, me, title, start, end, attendees, cohosts, description, recurrence, tz, phone,
    )
    val json = relay.post("/v1/meetings", body)
    val meeting = (ChatMeeting.from(json)
        ?: throw MeetError.Message("The relay did not schedule the meeting."))
    // loadMeetings records its own errors in meetingsNote, so a failed refresh still returns the
    // scheduled meeting.
    loadMeetings()
    return meeting
}

/// The invitation text shared for a meeting: a relay deep link, plus the meeting's
/// phone words when it has them.
fun ChatStore.invitation(m: ChatMeeting): String {
    val base = ChatMeetingLink.invitation(m.room, relayAddress, m.title)
    val phone = m.phone ?: return base
    return base + "\n" + phone.words
}

/// Ask the relay to cancel a meeting and refresh the calendar.
suspend fun ChatStore.cancelMeeting(m: ChatMeeting) {
    try {
        val (relay, session) = relay()
        relay.post("/v1/meetings/cancel", mapOf("session" to session, "id" to m.meetingID))
        loadMeetings()
        meetingsNote = ""
    } catch (e: Exception) {
        meetingsNote = e.localizedDescription
    }
}

/// My RSVP to a meeting, then refresh.
suspend fun ChatStore.rsvp(m: ChatMeeting, response: String) {
    try {
        val (relay, session) = relay()
        relay.post(
            "/v1/meetings/rsvp",
            mapOf("session" to session, "id" to m.meetingID, "response" to response),
        )
        loadMeetings()
        meetingsNote = ""
    } catch (e: Exception) {
        meetingsNote = e.localizedDescription
    }
}

/// The create body for a meeting (`phone` asks for a dial-in). I am dropped from the
/// attendees and cohosts, and at most ten cohosts are kept.
fun meetingCreateBody(
    session: String, me: String, title: String, start: Instant, end: Instant,
    attendees: List<String>, cohosts: List<String>, description: String, recurrence: String,
    tz: String,
    phone: Boolean,
): Map<String, Any> {
    // The ten-cohost cap applies before the merge, so cohosts beyond ten are neither cohosts nor
    // added as attendees. Order is kept.
    val keptCohosts = cohosts.filter { it != me }.take(10)
    val invitees = attendees.filter { it != me }.toMutableList()
    for (c in keptCohosts) {
        // A cohost who is already an attendee is not added twice.
        if (c !in invitees) invitees.add(c)
    } // co-hosts are invitees
    val body = linkedMapOf<String, Any>(
        "session" to session,
        "title" to title,
        "start" to start.epochSecond,
        "end" to end.epochSecond,
        "attendees" to invitees,
        "description" to description,
        "recurrence" to recurrence,
        "tz" to tz,
    )
    // The cohosts key is sent only when at least one cohost remains after filtering.
    if (keptCohosts.isNotEmpty()) body["cohosts"] = keptCohosts
    body["phone"] = phone
    return body
}

/// The relay's server:port, used as the host of invitation links.
val ChatStore.relayAddress: String
    get() = model?.identity?.value?.relay?.let { "${it.server}:${it.port}" } ?: "meet-relay.example:443"

/// A relay `meeting` event: record another person's change as activity, notify an
/// invite, and refresh the calendar.
fun ChatStore.meetingEvent(e: Map<String, Any?>) {
    val meeting = ChatMeeting.from(e["meeting"]) ?: return
    val by = e["by"] as? String ?: ""
    val who = displayName(by)
    val date = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(Locale.getDefault())
        .withZone(ZoneId.systemDefault())
        .format(meeting.startDate)
    // My own changes, echoed back by the relay, add no activity and no notification.
    if (by != me) { // only others' actions are recorded
        when (e["why"] as? String) {
            "invite" -> {
                addActivity(ChatActivity.Kind.invitation, "$who invited you to ${meeting.title}", date, room = meeting.room)
                notifyMeetingInvite(meeting, by)
            }

            "update" -> addActivity(ChatActivity.Kind.meeting, "$who changed ${meeting.title}", date, room = meeting.room)
            "rsvp" -> {
                // This looks up the responder's answer, not mine. Any value other than these three
                // reads as "answered".
                val word = when (meeting.response(by)) {
                    "accept" -> "accepted"
                    "decline" -> "declined"
                    "tentative" -> "tentatively accepted"

                    else -> "answered"
                }
                addActivity(ChatActivity.Kind.meeting, "$who $word ${meeting.title}", date, room = meeting.room)
            }
            "cancel" -> addActivity(ChatActivity.Kind.meeting, "$who canceled ${meeting.title}", date, room = meeting.room)
        }
    }
    // The calendar is refreshed for every event, including mine and unknown kinds, without waiting
    // for it.
    scope.launch { loadMeetings() }
}

/// Schedule local reminder notifications for the meetings that are due, each five
/// minutes before it starts (and at least a second from now), replacing earlier ones.
/// Nothing is scheduled in the demo.
fun ChatStore.scheduleMeetingReminders(now: Instant = Instant.now()) {
    if (ChatDemo.active) return
    val personKey = PushSeal.personKey()
    val meetingsThread = personKey?.let { PushSeal.threadID(it, "meetings") }
    val nowSec = now.toEpochMilli() / 1000.0
    val requests = mutableListOf<Triple<String, NotifyContent, Double>>()
    for (m in MeetingReminderRules.due(this.meetings, this.me, now)) {
        val organizer = NotifyPreview.name(this.displayName(m.organizer), m.organizer)
        val words = NotifyWords.meeting("remind", organizer, NotifyPreview.clean(m.title), m.startDate)
        val secret = personKey
        val thread = meetingsThread
        val content = if (secret != null && thread != null) {
            // With a person key, route by the sealed thread and tag instead of the meeting id.
            NotifyContent(
                title = words.title, subtitle = "", body = words.body, category = "remind",
                threadID = thread, userInfo = mapOf("c" to thread, "h" to PushSeal.tag(secret, "remind", m.id)),
                sound = NotifyCategory.messageSound(), timeSensitive = true,
            )
        } else {
            NotifyContent(title = words.title, subtitle = "", body = words.body, category = "remind", threadID = "", userInfo = mapOf("mtg" to m.id), sound = NotifyCategory.messageSound(), timeSensitive = true)
        }
        // m.start is in epoch seconds. If it starts at 10:00 and now is 9:00, it fires at 9:55. If
        // now is 9:58, the gap is negative and it fires one second from now.
        val fire = maxOf(1.0, m.start - 300 - nowSec) + nowSec
        requests.add(Triple("mtg-remind-${m.id}", content, fire))
    }
    // Replace the whole set: drop every pending reminder, then add these.
    val obsolete = NotifyCenter.pendingIDs().filter { it.startsWith("mtg-remind-") }
    NotifyCenter.remove(obsolete)
    for ((id, content, at) in requests) NotifyCenter.add(id, content, at)
}

/// Open a link handed to the app: a message link opens its chat at that message, and
/// a meeting link is kept as the pending meeting link. Returns whether it was handled.
fun ChatStore.openURL(url: String): Boolean {
    // A message link opens its chat and scrolls to the message.
    messageLinkTarget(url)?.let { (id, mid) ->
        focusMessage = mid
        // Message links are tried before meeting links, so a URL matching both opens the chat.
        open(id)
        return true
    }
    val link = ChatMeetingLink.find(url) ?: return false
    pendingMeetingLink = link
    return true
}

/// Whether an opened meeting link points to the relay I connect to.
fun ChatStore.sameRelay(link: ChatMeetingLink): Boolean {
    // Without a configured relay, any link is accepted.
    val mine = model?.identity?.value?.relay ?: return true // no relay configured — allow
    if (link.relay.isEmpty()) return true // a link without a relay — allow
    // Only exactly host:port passes. "Relay.Example:443" gives ["relay.example", "443"]. A missing
    // port or extra colons, as in a bare IPv6 address, make the size differ from two.
    val parts = link.relay.lowercase().split(":").filter { it.isNotEmpty() }
    if (parts.size != 2) return false
    val port = parts[1].toIntOrNull() ?: return false
    val host = parts[0]
    // The link host may match either the configured server name or its address, but the port must
    // match exactly.
    return port == mine.port && (host == mine.server.lowercase() || host == mine.address.lowercase())
}
