package com.selbelor.meet.chat

import android.content.Context
import com.selbelor.meet.core.ChatActivity
import com.selbelor.meet.core.ChatConvKey
import com.selbelor.meet.core.ChatMessage
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.notify.NotifyCenter
import com.selbelor.meet.notify.NotifyContent
import com.selbelor.meet.notify.NotifySound
import java.time.Instant
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

const val chatRefreshTaskID = "com.selbelor.LucidMeet.scheduled"
const val chatLaterCategory = "LM_LATER"
const val chatScheduledPrefix = "sched-"
const val chatReminderPrefix = "remind-"

/** Identifier of the background refresh task. */
val ChatStore.Companion.refreshTaskID: String get() = chatRefreshTaskID
/** Notification category for scheduled-message and reminder alerts. */
val ChatStore.Companion.laterCategory: String get() = chatLaterCategory
/** Notification id prefixes for scheduled messages and reminders. */
val ChatStore.Companion.scheduledPrefix: String get() = chatScheduledPrefix
val ChatStore.Companion.reminderPrefix: String get() = chatReminderPrefix

/** Queue a message to be sent at [due]. */
fun ChatStore.schedule(text: String, to: ChatConvKey, thread: String?, mentions: List<String>, due: Instant): Boolean {
    val body = chatTrim(text)
    // Blank text is refused without setting a note.
    if (body.isEmpty()) return false
    val now = Instant.now()
    if (!ChatScheduleRules.dueValid(due, now)) {
        note = "Pick a time from 1 minute to 120 days from now."
        return false
    }
    // Editing never hits this limit. Only new items count.
    if (scheduled.size >= 200) {
        note = "You can schedule up to 200 messages."
        return false
    }
    val item = ChatScheduledItem(
        id = UUID.randomUUID().toString().uppercase(),
        conv = to.id,
        thread = thread,
        text = body,
        mentions = mentions,
        due = due.toEpochMilli() / 1000.0,
        created = now.toEpochMilli() / 1000.0,
        state = ChatScheduledItem.State.pending,
        reason = "",
    )
    scheduled = scheduled + item
    note = ""
    laterChanged()
    return true
}

fun ChatStore.scheduledItems(key: ChatConvKey? = null): List<ChatScheduledItem> {
    // Soonest first. A null key lists every conversation.
    val rows = scheduled.filter { key == null || it.conv == key.id }.sortedBy { it.due }
    return rows
}

/** Remove a scheduled message from the queue. */
fun ChatStore.cancelScheduled(id: String) {
    scheduled = scheduled.filter { it.id != id }
    laterChanged()
}

/** Change the text and time of a scheduled message before it sends. */
fun ChatStore.editScheduled(id: String, text: String, due: Instant): Boolean {
    val newText = chatTrim(text)
    if (newText.isEmpty()) return false
    if (scheduled.none { it.id == id }) return false
    val now = Instant.now()
    if (!ChatScheduleRules.dueValid(due, now)) {
        note = "Pick a time from 1 minute to 120 days from now."
        return false
    }
    scheduled = scheduled.map {
        // Editing returns a review item to pending and clears its note, so the catch-up tries it
        // again.
        if (it.id == id) it.copy(
            text = newText,
            due = due.toEpochMilli() / 1000.0,
            state = ChatScheduledItem.State.pending,
            reason = "",
        ) else it
    }
    note = ""
    laterChanged()
    return true
}

/** Send one scheduled message now. */
suspend fun ChatStore.sendScheduledNow(id: String) {
    val item = scheduled.firstOrNull { it.id == id } ?: return
    sendScheduled(item)
    laterChanged()
}

/**
 * Catch up on anything due: deliver any reminders that are ready and send the scheduled
 * messages whose time has come.
 */
suspend fun ChatStore.runLater(now: Instant = Instant.now()) {
    val clock = now.toEpochMilli() / 1000.0
    // Snapshot both lists so the finally block rebuilds alerts only when this pass changed
    // something, not every 20 seconds.
    val before = scheduled to reminders
    try {
        // Reminders first.
        for (due in ChatReminderRules.due(reminders, clock)) fireReminder(due)
        // Send what came due while we were closed.
        val online = ChatDemo.active || relayOrNull() != null
        for (item in scheduled) {
            when (ChatScheduleRules.step(item, clock)) {
                // When offline, a due item stays pending and is tried again on the next pass.
                ChatScheduleRules.Step.send -> if (online) sendScheduled(item)
                ChatScheduleRules.Step.late -> markReview(item.id, "This scheduled message is late. Send now or delete it.")
                ChatScheduleRules.Step.wait -> Unit
            }
        }
    } finally {
        // Runs in finally so alerts and the refresh deadline are rebuilt even when a send throws
        // midway.
        if (scheduled != before.first || reminders != before.second) laterChanged()
    }
}

/**
 * Send one scheduled message through the ordinary send path. Skipped when the user is no longer
 * a member of the channel.
 */
private suspend fun ChatStore.sendScheduled(item: ChatScheduledItem) {
    // The id stays in sendingLater from before the send until the finally block, so a second pass
    // skips it.
    if (sendingLater.contains(item.id)) return // already in flight (overlapping catch-ups)
    val key = ChatConvKey.of(item.conv) ?: return
    // An empty channel map skips the membership check, so a message is flagged only when the map
    // has entries but lacks this channel.
    if (key.scope == ChatConvKey.Scope.channel && channels.isNotEmpty() && channels[key.target] == null) {
        markReview(item.id, "You are no longer in this conversation, or it was archived.")
        return
    }
    sendingLater.add(item.id)
    try {
        val ok = send(item.text, key, thread = item.thread, mentions = item.mentions, notify = false)
        if (ok) {
            scheduled = scheduled.filter { it.id != item.id }
            NotifyCenter.remove(listOf(ChatStore.scheduledPrefix + item.id))
            return
        }
        // Sending failed: drop the failed copy and flag the item for review.
        val reason = if (note.isEmpty()) "It could not be sent." else note
        // Every failed message from me with the same text in this conversation is removed, not
        // just one.
        for (pending in messages(key)) {
            if (pending.failed && pending.from == me && pending.text == item.text) removePending(key, pending.id)
        }
        markReview(item.id, reason)
    } finally {
        sendingLater.remove(item.id)
    }
}

private fun ChatStore.markReview(id: String, reason: String) {
    // Does nothing if the item has already left the queue.
    if (scheduled.none { it.id == id }) return
    scheduled = scheduled.map {
        if (it.id == id) it.copy(state = ChatScheduledItem.State.review, reason = reason) else it
    }
}

/** Foreground runner: runs the catch-up every 20 seconds while the store's scope is active. */
fun ChatStore.startLaterRunner() {
    laterChanged()
    // Cancel any earlier runner so repeated starts never stack loops.
    laterTask?.cancel()
    laterTask = scope.launch {
            while (isActive) {
                // The delay comes first, so the first catch-up runs 20 s after start.
                delay(20_000)
                runLater()
            }
        }
}

/** Background refresh entry point: waits briefly for a relay, then runs the catch-up. */
suspend fun ChatStore.Companion.backgroundRefresh() {
    val store = current ?: return
    // Give the relays a moment to come up after a cold start.
    var spins = 0
    // Waits at most 40 × 500 ms = 20 s, then runs the catch-up even without a relay.
    while (spins < 40 && store.relayOrNull() == null) {
        delay(500)
        spins++
    }
    store.runLater()
}

/** The reminder set on this message, if any. */
fun ChatStore.reminder(m: ChatMessage, key: ChatConvKey): ChatReminder? =
    reminders.firstOrNull { it.conv == key.id && it.message == m.id }

/** Ask Lucid to bring this message back once. */
fun ChatStore.remind(m: ChatMessage, key: ChatConvKey, due: Instant): Boolean {
    val now = Instant.now()
    if (!due.isAfter(now)) {
        note = "Pick a time later than now."
        return false
    }
    // Setting a reminder again replaces the one on the same message. The 500 limit counts the
    // others only.
    val kept = reminders.filterNot { it.conv == key.id && it.message == m.id }
    if (kept.size >= 500) {
        note = "You can have up to 500 reminders."
        return false
    }
    reminders = kept + ChatReminder(
        conv = key.id,
        message = m.id,
        thread = m.thread,
        fromName = m.fromName.ifEmpty { displayName(m.from) },
        text = m.previewText.take(300),
        ts = m.ts,
        due = due.toEpochMilli() / 1000.0,
        created = now.toEpochMilli() / 1000.0,
        fired = false,
    )
    note = ""
    laterChanged()
    return true
}

/** Clear the reminder without waiting for it to fire. */
fun ChatStore.reminderDone(r: ChatReminder) {
    reminders = reminders.filterNot { it.id == r.id }
    NotifyCenter.remove(listOf(ChatStore.reminderPrefix + r.id))
    laterChanged()
}

private fun ChatStore.fireReminder(r: ChatReminder) {
    // Does nothing if the reminder has already been cleared.
    if (reminders.none { it.id == r.id }) return
    reminders = reminders.map { if (it.id == r.id) it.copy(fired = true) else it }
    // Surface the fired reminder in the activity list.
    addActivity(
        ChatActivity.Kind.reminder,
        ChatReminderRules.activityTitle(r.text),
        r.fromName,
        ChatConvKey.of(r.conv),
        r.message,
        r.thread,
    )
}

/** Rebuild the pending scheduled and reminder alerts and reschedule the background refresh. */
fun ChatStore.laterChanged() {
    val now = chatNow()
    val requests = ArrayList<Triple<Double, String, NotifyContent>>()
    for (s in scheduled) {
        // Items under review or already due get no alert; the catch-up handles due items.
        if (s.state != ChatScheduledItem.State.pending || s.due <= now) continue
        requests += Triple(s.due, ChatStore.scheduledPrefix + s.id, NotifyContent(
            title = "Scheduled message ready",
            subtitle = "",
            body = "Open Lucid to send it",
            category = ChatStore.laterCategory,
            threadID = "",
            userInfo = mapOf("chat" to s.conv),
            sound = NotifySound.System,
            timeSensitive = false,
        ))
    }
    for (r in reminders) {
        if (r.fired || r.due <= now) continue
        val key = ChatConvKey.of(r.conv)
        // The reminder text is shown only when the conversation is known to be unencrypted. An
        // unready e2ee or an unparsable key hides it.
        val showText = when {
            ChatDemo.active -> true
            !e2ee.ready -> false
            key == null -> false
            else -> !e2ee.isEncrypted(key, if (key.scope == ChatConvKey.Scope.channel) channels[key.target] else null)
        }
        requests += Triple(r.due, ChatStore.reminderPrefix + r.id, NotifyContent(
            title = "Reminder: message from ${r.fromName}",
            subtitle = "",
            body = if (showText) r.text else "Open Lucid to see it.",
            category = ChatStore.laterCategory,
            threadID = r.conv,
            userInfo = mapOf("chat" to r.conv, "message" to r.message),
            sound = NotifySound.System,
            timeSensitive = false,
        ))
    }
    // Only the 50 earliest alerts are kept. Later ones are added on a future rebuild.
    val keep = requests.sortedBy { it.first }.take(50)
    val ids = listOf(ChatStore.scheduledPrefix, ChatStore.reminderPrefix)
    // Clear every pending alert with either prefix before re-adding, so cancelled, sent or edited
    // items leave no stale alert.
    NotifyCenter.remove(NotifyCenter.pendingIDs().filter { id -> ids.any { id.startsWith(it) } })
    // Fire at least one second from now. With now 100.0 and due 100.4, the alert fires at 101.0.
    for ((due, id, content) in keep) NotifyCenter.add(id, content, at = max(due, 1.0 + now))
    scheduleRefresh()
}

/**
 * Ask the OS to run the background refresh at the next scheduled deadline. Best-effort: a failure
 * is only logged.
 */
private fun ChatStore.scheduleRefresh() {
    val context = ChatDataInit.context ?: return
    // Cancel first, so nothing pending leaves no refresh scheduled.
    ChatLaterSchedule.cancel(context)
    val at = ChatScheduleRules.nextDue(scheduled) ?: return
    try {
        ChatLaterSchedule.submit(context, at)
    } catch (e: Exception) {
        model?.log("chat: background refresh not scheduled: ${e.localizedDescription}")
    }
}
