/*
 * Shows the Calendar tab: a week strip with the chosen day's meetings under it, the sheets and
 * dialogs it opens, and the sheet for a meeting link opened in the app. ChatCalendarScreen keeps
 * the chosen day as a saved epoch-day number and reads that day's meetings from the observed
 * store. It opens each sheet or dialog by setting one of its nullable or boolean state fields.
 * Meet now, joins, RSVPs, cancellations and scheduling all launch in the store's scope, so they
 * outlive the sheet or dialog that started them. Join failures go through chatMeetingJoinNow into
 * the store's note.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbelor.meet.core.ChatMeeting
import com.selbelor.meet.core.ChatMeetingLink
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.lucidAccent
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.WeekFields
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/*
 * The Calendar tab: a week strip, the chosen day's meetings, meeting now or by a link, scheduling a
 * meeting, one meeting's details, and the sheet for a meeting link opened in the app. The fixed
 * texts come from ComposableSingletons$ChatCalendarScreenKt.
 */

private typealias CalendarTexts = `ComposableSingletons$ChatCalendarScreenKt`

/** The calendar: a week at a time, with the meetings of the chosen day under it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatCalendarScreen() {
    val chat = observedChat()
    val today = LocalDate.now()
    // The day is held as a Long epoch-day so rememberSaveable can restore it after recreation. The
    // LocalDate is rebuilt from it on every composition.
    var dayNumber by rememberSaveable { mutableStateOf(today.toEpochDay()) }
    val day = LocalDate.ofEpochDay(dayNumber)
    // This is a MutableState object rather than a delegated var because it is handed to
    // reloadMeetings, which sets it. PullToRefreshBox reads the same flag through .value.
    val refreshing = remember { mutableStateOf(false) }
    // The open sheet and dialog fields use plain remember, unlike the chosen day, so any sheet or
    // dialog that is open closes when the activity is recreated.
    var detail by remember { mutableStateOf<ChatMeeting?>(null) }
    var canceling by remember { mutableStateOf<ChatMeeting?>(null) }
    var scheduling by remember { mutableStateOf(false) }
    var joinByLink by remember { mutableStateOf(false) }
    // Computed again on each composition from the current day, so picking another day changes the
    // list at once.
    val meetings = chat.meetings(day)

    // Loads the calendar each time the tab is shown.
    LaunchedEffect(Unit) { reloadMeetings(chat, refreshing) }

    Column(Modifier.fillMaxSize()) {
        // Today reads LocalDate.now() when tapped rather than the `today` captured above, so a
        // screen left open past midnight still jumps to the real date.
        ChatTopBar("Calendar", actions = {
            TextButton(onClick = { dayNumber = LocalDate.now().toEpochDay() }, content = CalendarTexts.todayText)
            Box {
                // The menu's open flag lives inside the Box that anchors the DropdownMenu, so the
                // menu opens under the icon.
                var meetMenu by remember { mutableStateOf(false) }
                IconButton(onClick = { meetMenu = true }, content = CalendarTexts.meetMenuIcon)
                DropdownMenu(expanded = meetMenu, onDismissRequest = { meetMenu = false }) {
                    // The menu closes first, and then meet-now starts in the store's scope; a
                    // failure ends up in chat.note through chatMeetingJoinNow rather than in this
                    // menu.
                    DropdownMenuItem(
                        text = CalendarTexts.meetNowText,
                        onClick = {
                            meetMenu = false
                            chat.scope.launch { chatMeetingJoinNow(chat) { startMeetNow(chat) } }
                        },
                        leadingIcon = CalendarTexts.meetNowIcon,
                    )
                    // This only opens the dialog; parsing and validating the link happen in
                    // ChatJoinByLinkDialog.
                    DropdownMenuItem(
                        text = CalendarTexts.joinByLinkText,
                        onClick = { meetMenu = false; joinByLink = true },
                        leadingIcon = CalendarTexts.joinByLinkIcon,
                    )
                }
            }
            IconButton(onClick = { scheduling = true }, content = CalendarTexts.newMeetingIcon)
        })
        // The strip reports a picked date, which is stored back as an epoch day. Moving a week
        // with its arrows therefore also moves the list and the header.
        ChatCalendarWeek(day, chat) { dayNumber = it.toEpochDay() }
        HorizontalDivider()
        ChatNoteBar()
        // Pull-to-refresh runs the same reloadMeetings as the first load and shares the same
        // refreshing flag, so the spinner shows for either load.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = { chat.scope.launch { reloadMeetings(chat, refreshing) } },
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(Modifier.fillMaxSize()) {
                item(key = "day") {
                    // The header is built from the day's start in the device zone, as epoch
                    // seconds converted to Double for ChatFormat.dayHeader.
                    Text(
                        ChatFormat.dayHeader(day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond().toDouble()),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // A failed load leaves its reason here and keeps the meetings loaded before.
                if (chat.meetingsNote.isNotEmpty()) {
                    item(key = "note") {
                        // The note sits above the list, so it shows together with the meetings
                        // kept from before or with the empty placeholder.
                        Text(chat.meetingsNote, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
                if (meetings.isEmpty()) {
                    item(key = "empty") { ChatUnavailable("No meetings", Icons.Outlined.Event) }
                }
                // Rows are keyed by meeting id so animateItem can animate rows as they are added,
                // removed or moved. Each row's callbacks capture its own meeting for the detail
                // sheet or the cancel dialog.
                items(meetings, key = { it.id }) { m ->
                    ChatCalendarItem(chat, m, onOpen = { detail = m }, onCancel = { canceling = m }, modifier = Modifier.animateItem())
                }
            }
        }
    }

    // These sheets and dialogs are siblings of the Column and exist only while their state is set;
    // each one's dismiss callback clears that state.
    detail?.let { m ->
        ChatSheet(onDismiss = { detail = null }) { ChatMeetingDetailSheet(m, onDismiss = { detail = null }) }
    }
    // Opened from a row, the dialog gets no `then` callback because there is no sheet to close
    // after cancelling.
    canceling?.let { m -> ChatCancelMeetingDialog(chat, m, onDismiss = { canceling = null }) }
    if (scheduling) {
        // The new-meeting sheet is seeded from the chosen day, not from today.
        ChatSheet(onDismiss = { scheduling = false }) { ChatNewMeetingSheet(day, onDismiss = { scheduling = false }) }
    }
    if (joinByLink) ChatJoinByLinkDialog(chat, onDismiss = { joinByLink = false })
}

/** The week around [day]: a day per column with a dot under days that have meetings, and the
 *  arrows to the weeks before and after. */
@Composable
private fun ChatCalendarWeek(day: LocalDate, chat: ChatStore, onPick: (LocalDate) -> Unit) {
    // Setting the locale's day-of-week field to 1 moves back to the first day of the same locale
    // week. With a Monday-first locale, a Thursday maps three days back to Monday; with a
    // Sunday-first locale it maps four days back to Sunday.
    val first = day.with(WeekFields.of(Locale.getDefault()).dayOfWeek(), 1)
    val zone = ZoneId.systemDefault()
    // Built from all of the store's meetings, not only the chosen day's. Canceled meetings are
    // skipped, and only each meeting's start date in the device zone counts, so a meeting that
    // crosses midnight marks only its first day.
    val busy = chat.meetings.filter { it.canceled == null }.map { it.startDate.atZone(zone).toLocalDate() }.toSet()
    val today = LocalDate.now()
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The arrows shift the chosen day by exactly a week, so the same weekday stays picked in
        // the new week.
        IconButton(onClick = { onPick(day.minusWeeks(1)) }, content = CalendarTexts.previousWeekIcon)
        // Always seven columns, counted from the locale's first day.
        for (i in 0L until 7L) {
            val d = first.plusDays(i)
            val picked = d == day
            Column(
                Modifier
                    .weight(1f)
                    .clickable { onPick(d) }
                    .padding(vertical = 6.dp)
                    .semantics(mergeDescendants = true) { selected = picked },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The "EEEEE" pattern is the narrow weekday form, usually a single letter.
                Text(
                    d.format(DateTimeFormatter.ofPattern("EEEEE", Locale.getDefault())),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The picked day gets an accent-filled circle; the other days keep a transparent
                // 32dp box so every column has the same height.
                Box(
                    Modifier
                        .size(32.dp)
                        .background(if (picked) lucidAccent else androidx.compose.ui.graphics.Color.Transparent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "${d.dayOfMonth}",
                        color = when {
                            // A picked day is white on the accent circle, even when it is today;
                            // today unpicked uses accent text instead.
                            picked -> androidx.compose.ui.graphics.Color.White
                            d == today -> lucidAccent
                            else -> MaterialTheme.colorScheme.onSurface
                        },
                        fontWeight = if (d == today || picked) FontWeight.Bold else FontWeight.Normal,
                    )
                }
                // The dot is always laid out, transparent on free days, so the dates stay on the
                // same line.
                Box(
                    Modifier
                        .size(5.dp)
                        .background(if (d in busy) MaterialTheme.colorScheme.onSurfaceVariant else androidx.compose.ui.graphics.Color.Transparent, CircleShape),
                )
            }
        }
        IconButton(onClick = { onPick(day.plusWeeks(1)) }, content = CalendarTexts.nextWeekIcon)
    }
}

/** One meeting of the day: a tap opens it; one I organize can be swiped or held to cancel it. */
@Composable
private fun ChatCalendarItem(chat: ChatStore, m: ChatMeeting, onOpen: () -> Unit, onCancel: () -> Unit, modifier: Modifier = Modifier) {
    // Only a meeting that is not canceled counts as mine, so even its organizer cannot swipe or
    // hold a canceled meeting.
    val mine = m.canceled == null && (m.organizer == chat.me || chat.me in m.cohosts)
    // The swipe state below is remembered with its confirm lambda, so the lambda reads this
    // updated state to reach the latest onCancel rather than the first one.
    val cancel by rememberUpdatedState(onCancel)
    var menu by remember { mutableStateOf(false) }
    // Returning false rejects every change, so the row snaps back after a full end-to-start swipe.
    // The swipe only opens the cancel dialog, and the meeting leaves the list only if the store's
    // data changes.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = { value ->
        if (value == SwipeToDismissBoxValue.EndToStart) cancel()
        false
    })
    Column(modifier) {
        // Only the end-to-start swipe is allowed, and only on my own live meetings.
        SwipeToDismissBox(
            state = state,
            backgroundContent = CalendarTexts.swipeDeleteBackground,
            enableDismissFromStartToEnd = false,
            enableDismissFromEndToStart = mine,
        ) {
            // The opaque background covers the swipe background, so it shows only where the row
            // has moved aside.
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background)
                    .combinedClickable(onClick = onOpen, onLongClick = if (mine) ({ menu = true }) else null)
                    .padding(horizontal = 16.dp),
            ) {
                ChatMeetingRow(m)
                // The menu is inside the row's Box so it opens at the held row.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = CalendarTexts.deleteText, onClick = { menu = false; onCancel() })
                }
            }
        }
        HorizontalDivider(Modifier.padding(start = 16.dp))
    }
}

/** A meeting's row: its times, title, organizer and my answer; a live one has its Join button. */
@Composable
fun ChatMeetingRow(m: ChatMeeting) {
    val chat = observedChat()
    // Whether a meeting is live is decided from the now read at composition. The end bound is
    // exclusive, so at exactly m.end the Join button is gone.
    val now = chatNow()
    val live = m.canceled == null && m.start <= now && now < m.end
    val answer = m.response(chat.me)
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(horizontalAlignment = Alignment.End) {
            Text(ChatFormat.messageTime(m.start), style = MaterialTheme.typography.bodyMedium)
            Text(ChatFormat.messageTime(m.end), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Box(Modifier.size(width = 4.dp, height = 36.dp).background(if (m.canceled == null) lucidAccent else MaterialTheme.colorScheme.outlineVariant))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                m.title,
                fontWeight = FontWeight.SemiBold,
                textDecoration = if (m.canceled != null) TextDecoration.LineThrough else null,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The first matching case wins: a canceled meeting reads "Canceled" even for its
            // organizer, and a cohost who is not the organizer sees the organizer's name with
            // their own answer.
            val line = when {
                m.canceled != null -> "Canceled"
                m.organizer == chat.me -> "You organize"
                answer != null -> "${m.organizerName}, ${ChatMeetingDetail.words(answer)}"
                else -> m.organizerName
            }
            Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (live) {
            // Joining launches in the store's scope through chatMeetingJoin, so a failure goes to
            // the note bar, not to this row.
            FilledTonalButton(onClick = { chatMeetingJoin(chat, m) }, content = CalendarTexts.joinText)
        }
    }
}

/** One meeting's details: when, who organizes it, my answer, who is invited, dial-in, the
 *  description, joining, sharing the invitation and (for its organizer) canceling it. */
@Composable
fun ChatMeetingDetailSheet(m: ChatMeeting, onDismiss: () -> Unit) {
    val chat = observedChat()
    val context = LocalContext.current
    var canceling by remember { mutableStateOf(false) }
    val zone = ZoneId.systemDefault()
    // The date uses the locale's FULL style, in the device zone, for the meeting's start.
    val date = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(Locale.getDefault()).format(m.startDate.atZone(zone))
    // Canceled meetings are not excluded here; the cancel button checks m.canceled itself.
    val mine = m.organizer == chat.me || chat.me in m.cohosts
    val answer = m.response(chat.me)
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        ChatSheetBar(m.title, cancel = null, confirm = "Done", onConfirm = onDismiss)
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(date, fontWeight = FontWeight.SemiBold)
            // A recurrence other than "none" is appended as it is, for example ", repeats weekly"
            // for "weekly".
            Text(
                "${ChatFormat.messageTime(m.start)} \u2013 ${ChatFormat.messageTime(m.end)}" +
                    if (m.recurrence != "none") ", repeats ${m.recurrence}" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (m.canceled != null) Text("Canceled", color = MaterialTheme.colorScheme.error)
            Text("Organizer: ${m.organizerName}")
            // Unlike the row's button, this one shows before the start too, until the meeting
            // ends. It closes the sheet before the join runs.
            if (m.canceled == null && m.end > chatNow()) {
                Button(onClick = { onDismiss(); chatMeetingJoin(chat, m) }, content = CalendarTexts.joinText)
            }
            // Only invitees answer; the organizer's own meeting needs none.
            if (answer != null && m.organizer != chat.me && m.canceled == null) {
                Text("Your answer: ${ChatMeetingDetail.words(answer)}", style = MaterialTheme.typography.bodyMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The tags are what rsvpMeeting receives. The button for my current answer is
                    // disabled, so the same answer cannot be sent again.
                    for ((tag, title) in listOf("accept" to "Accept", "tentative" to "Maybe", "decline" to "Decline")) {
                        OutlinedButton(
                            onClick = { chat.scope.launch { rsvpMeeting(chat, m, tag) } },
                            enabled = answer != tag,
                        ) { Text(title) }
                    }
                }
            }
            if (m.attendees.isNotEmpty()) {
                Text("Invited", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                for (a in m.attendees) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // An empty attendee name passes null to the avatar, and the label falls
                        // back to the store's display name for that principal.
                        ChatPersonAvatar(a.principal, size = 28.dp, name = a.name.ifEmpty { null })
                        Text(a.name.ifEmpty { chat.displayName(a.principal) }, Modifier.weight(1f))
                        Text(ChatMeetingDetail.words(a.response), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            m.phone?.let { Text(it.words, style = MaterialTheme.typography.bodySmall) }
            if (m.description.isNotEmpty()) Text(m.description)
            // Shares a one-item list holding the store's invitation for this meeting.
            TextButton(onClick = { ChatShare.present(context, listOf(chat.invitation(m))) }) { Text("Share invitation") }
            if (mine && m.canceled == null) {
                TextButton(onClick = { canceling = true }, content = CalendarTexts.cancelMeetingText)
            }
        }
    }
    // The sheet's onDismiss is passed as `then`, so the detail sheet closes once the cancellation
    // has run.
    if (canceling) ChatCancelMeetingDialog(chat, m, onDismiss = { canceling = false }, then = onDismiss)
}

/** Asks before canceling [m] for everyone; [then] runs once it is canceled. */
@Composable
private fun ChatCancelMeetingDialog(chat: ChatStore, m: ChatMeeting, onDismiss: () -> Unit, then: () -> Unit = {}) {
    // Confirming closes the dialog at once and runs the cancellation in the store's scope, so it
    // goes on after the dialog leaves composition.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    chat.scope.launch { cancelMeetingAndDismiss(chat, m, then) }
                },
                content = CalendarTexts.cancelMeetingText,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = CalendarTexts.cancelMeetingDismissText) },
        title = { Text("Cancel ${m.title}?") },
        text = { Text("Everyone invited is told it is canceled.") },
    )
}

/** Schedules a meeting: title, day, start, length, who to invite and a description. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatNewMeetingSheet(day: LocalDate, onDismiss: () -> Unit) {
    val chat = observedChat()
    val zone = ZoneId.systemDefault()
    // remember has no key, so the suggested start is computed once, from the chosen day's midnight
    // in the device zone, when the sheet opens.
    val first = remember { ChatScheduleSheet.nextHalfHour(day.atStartOfDay(zone).toInstant(), zone).atZone(zone) }
    // Only the title and description use rememberSaveable. The date, time, length and invites go
    // back to their defaults if the activity is recreated.
    var title by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var date by remember { mutableStateOf(first.toLocalDate()) }
    var time by remember { mutableStateOf(first.toLocalTime()) }
    var minutes by remember { mutableStateOf(30) }
    var invited by remember { mutableStateOf(listOf<String>()) }
    var pickDate by remember { mutableStateOf(false) }
    var pickTime by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Recomputed on every composition. For a local time skipped by a daylight-saving gap, atZone
    // moves the result forward by the gap's length.
    val start = date.atTime(time).atZone(zone).toInstant()

    Column(Modifier.fillMaxWidth().imePadding()) {
        // Confirm needs a non-blank title and is off while busy, so one tap cannot schedule the
        // meeting twice.
        ChatSheetBar(
            "New meeting",
            onCancel = onDismiss,
            confirm = "Schedule",
            confirmEnabled = title.isNotBlank() && !busy,
            onConfirm = {
                busy = true
                error = ""
                chat.scope.launch {
                    try {
                        // The end is the start plus the length in seconds; for example, 90 minutes
                        // adds 5400 seconds. The title and description are trimmed before sending.
                        chat.schedule(title.trim(), start, start.plusSeconds(minutes * 60L), invited, emptyList(), description.trim(), "none", false)
                        // The sheet closes only after a successful schedule; on failure it stays
                        // open with the error shown.
                        onDismiss()
                    } catch (e: Exception) {
                        // A cancellation is rethrown so it is not shown to the user as an error.
                        if (e is CancellationException) throw e
                        error = e.localizedDescription
                    } finally {
                        // busy is cleared even after success, when the sheet may already be
                        // closed.
                        busy = false
                    }
                }
            },
        )
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = CalendarTexts.titleLabel, singleLine = true)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { pickDate = true }, modifier = Modifier.weight(1f)) {
                    Text(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault()).format(date))
                }
                OutlinedButton(onClick = { pickTime = true }, modifier = Modifier.weight(1f)) {
                    Text(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.getDefault()).format(time))
                }
            }
            // Lengths are offered only from this fixed list of minutes, each shown with its words
            // from ChatScheduleSheet.lengthWords.
            ChatFormPicker("Length", minutes, listOf(15, 30, 45, 60, 90, 120).map { it to ChatScheduleSheet.lengthWords(it) }) { minutes = it }
            OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), placeholder = CalendarTexts.optionalPlaceholder, minLines = 2)
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            Text("Invite", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            for (p in chat.people.filter { it.principal != chat.me && !chat.isGuest(it.principal) }) {
                val on = p.principal in invited
                Row(
                    Modifier.fillMaxWidth().clickable { invited = if (on) invited - p.principal else invited + p.principal },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The checkbox toggles exactly as the row does, so either target works.
                    Checkbox(checked = on, onCheckedChange = { invited = if (on) invited - p.principal else invited + p.principal })
                    Text(p.name.ifEmpty { p.principal })
                }
            }
        }
    }
    if (pickDate) {
        // The DatePicker works in UTC-midnight milliseconds, so the date is converted at UTC both
        // ways; using the device zone could shift the picked day by one.
        val state = rememberDatePickerState(initialSelectedDateMillis = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { pickDate = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.selectedDateMillis?.let { date = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                        pickDate = false
                    },
                    content = CalendarTexts.dateOkText,
                )
            },
            dismissButton = { TextButton(onClick = { pickDate = false }, content = CalendarTexts.dateCancelText) },
        ) { DatePicker(state) }
    }
    if (pickTime) {
        // Seeded from the current time; the confirmed LocalTime has hour and minute only, so
        // seconds are zero.
        val state = rememberTimePickerState(initialHour = time.hour, initialMinute = time.minute)
        AlertDialog(
            onDismissRequest = { pickTime = false },
            confirmButton = {
                TextButton(onClick = { time = LocalTime.of(state.hour, state.minute); pickTime = false }, content = CalendarTexts.timeOkText)
            },
            dismissButton = { TextButton(onClick = { pickTime = false }, content = CalendarTexts.timeCancelText) },
            text = { TimePicker(state) },
        )
    }
}

/** Asks for a meeting link or ID; a good one becomes the pending meeting link, whose sheet asks
 *  how to join. */
@Composable
private fun ChatJoinByLinkDialog(chat: ChatStore, onDismiss: () -> Unit) {
    var text by remember { mutableStateOf("") }
    // The error flag is cleared on every edit, so the message goes away as soon as the text
    // changes.
    var wrong by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val link = ChatMeetingLink.parse(text)
                    if (link == null) {
                        // A text that does not parse keeps the dialog open with the error, instead
                        // of closing it.
                        wrong = true
                    } else {
                        onDismiss()
                        // The dialog closes before the link is handed to the store.
                        chat.setPendingMeetingLink(link)
                    }
                },
                enabled = text.isNotBlank(),
                content = CalendarTexts.joinText,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = CalendarTexts.joinByLinkText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(text, { text = it; wrong = false }, placeholder = CalendarTexts.linkPlaceholder, singleLine = true)
                if (wrong) Text("That is not a meeting link or ID.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}

/** A meeting link opened in the app: what it is, a warning when it belongs to another relay, and
 *  joining it with video or audio only. Either choice dismisses the sheet first. */
@Composable
fun ChatMeetingLinkSheet(link: ChatMeetingLink, onDismiss: () -> Unit) {
    val chat = observedChat()
    // On another relay, both join buttons below are disabled and only the warning applies.
    val same = chat.sameRelay(link)
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(link.title.ifEmpty { "Lucid meeting" }, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("Meeting ID: ${link.room}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (!same) {
            Text(
                "This meeting is on another organization's relay (${link.relay}). This phone can join only meetings on its own relay.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Video passes true to joinRoom and audio-only passes false. Each closes the sheet first,
        // then joins in the store's scope with its failure going to the note.
        Button(
            onClick = { onDismiss(); chat.scope.launch { chatMeetingJoinNow(chat) { chat.joinRoom(link.room, true) } } },
            enabled = same,
            modifier = Modifier.fillMaxWidth(),
            content = CalendarTexts.joinWithVideoContent,
        )
        OutlinedButton(
            onClick = { onDismiss(); chat.scope.launch { chatMeetingJoinNow(chat) { chat.joinRoom(link.room, false) } } },
            enabled = same,
            modifier = Modifier.fillMaxWidth(),
            content = CalendarTexts.joinAudioOnlyContent,
        )
    }
}

/** Joins a meeting's room; a failure shows in the note bar. */
internal fun chatMeetingJoin(chat: ChatStore, m: ChatMeeting) {
    // The join runs in the store's scope, not the caller's, so it outlives the row or sheet that
    // started it.
    chat.scope.launch { chatMeetingJoinNow(chat) { joinMeetingRoom(chat, m) } }
}

/** Runs one join, call or meet now, leaving its failure in the store's note. */
internal suspend fun chatMeetingJoinNow(chat: ChatStore, join: suspend () -> Unit) {
    // A successful join leaves chat.note untouched; only a failure overwrites it.
    try {
        join()
    } catch (e: Exception) {
        // A coroutine cancellation is rethrown rather than being written to the note.
        if (e is CancellationException) throw e
        chat.note = e.localizedDescription
    }
}
