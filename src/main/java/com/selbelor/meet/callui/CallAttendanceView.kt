/*
 * Shows a room's call attendance on two Compose screens: a session list fetched from the server,
 * and a detail page for one session. AttendanceReportScreen holds the fetched list, the loading
 * and error flags and the picked session. Picking a session swaps its whole content for
 * AttendanceSessionScreen until back is pressed or the back arrow is tapped. The detail page keeps
 * its own clock value, ticks it so running totals move, and passes that one value to every
 * AttendanceRow and to the CSV export. A fetch starts from the room key or from pull to refresh,
 * and each start first cancels any running pull-to-refresh job.
 */
package com.selbelor.meet.callui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selbelor.meet.call.AttendancePerson
import com.selbelor.meet.call.AttendanceSession
import com.selbelor.meet.call.CallAttendance
import com.selbelor.meet.core.MeetModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/*
 * The call report: every join and leave as plain text. Two pages: the
 * session list, and one session report you can share as CSV, built on tap.
 */

/** The session list, pull to refresh. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttendanceReportScreen(
    model: MeetModel,
    room: String,
    title: String = "",
    onDismiss: () -> Unit,
) {
    // A failed reload leaves this list in place, so an error can show above the last good list.
    val sessions = remember { mutableStateOf<List<AttendanceSession>>(emptyList()) }
    // Starts true so the first frame shows the progress bar, not the empty-room text.
    val loading = remember { mutableStateOf(true) }
    // An empty string means no error; the list branches below test for emptiness.
    val error = remember { mutableStateOf("") }
    // A non-null value means the detail page replaces this screen; setting it back to null returns
    // here.
    val open = remember { mutableStateOf<AttendanceSession?>(null) }
    val scope = rememberCoroutineScope()
    // Holds only the pull-to-refresh job, so a later refresh or a room change can cancel it; the
    // LaunchedEffect load is never stored here.
    val refresh = remember { mutableStateOf<Job?>(null) }

    // Fills sessions and error from one request; it runs in a coroutine, either the effect below
    // or a launched refresh job.
    suspend fun load() {
        loading.value = true
        try {
            val client = model.client
            // With no client or an empty session token there is nothing to send, so it reports
            // offline and returns early; the finally still clears loading.
            if (client == null || model.session.isEmpty()) {
                error.value = "Not connected right now. Try again when you are back online."
                return
            }
            try {
                val reply = client.get(
                    "/v1/attendance",
                    mapOf("session" to model.session, "room" to room),
                )
                // The list is replaced only after the reply parses, and the error is cleared only
                // after that, so a parse failure keeps the old list and sets the error.
                sessions.value = CallAttendance.sessions(reply)
                error.value = ""
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled refresh stops instead of writing its
                // cancel message into error.
                if (e is CancellationException) throw e
                error.value = e.message ?: e.toString()
            }
        } finally {
            // A cancelled load skips this step. A refresh cancels the old job and launches a new
            // one at once, and the old job's finally can run after the new load has set loading
            // true; clearing it here would hide the new spinner.
            if (currentCoroutineContext().isActive) loading.value = false
        }
    }

    // Reruns when room changes, and Compose cancels the previous effect. A running pull job is
    // cancelled too, so loads for two rooms don't both write the state.
    LaunchedEffect(room) {
        refresh.value?.cancel()
        load()
    }

    // Early return: while a session is picked, only the detail page is composed. The state above
    // stays remembered and the room effect keeps its key, so coming back shows the loaded list
    // without a new fetch.
    open.value?.let { picked ->
        BackHandler(enabled = true) { open.value = null }
        AttendanceSessionScreen(room, picked, onBack = { open.value = null })
        return
    }

    // The pull indicator runs only while loading with a non-empty list; a first load with nothing
    // yet shows the linear bar below instead.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        if (title.isEmpty()) "Attendance report" else "Attendance: $title",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
            )
        },
    ) { inner ->
        PullToRefreshBox(
            isRefreshing = loading.value && sessions.value.isNotEmpty(),
            onRefresh = {
                refresh.value?.cancel()
                refresh.value = scope.launch { load() }
            },
            modifier = Modifier.padding(inner).fillMaxSize(),
        ) {
            // At most one status item shows, checked in order: first-load bar, error, empty text.
            // The list section is separate, so an error during a refresh appears above the old
            // list.
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                if (loading.value && sessions.value.isEmpty()) item {
                    Spacer(Modifier.height(24.dp))
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                } else if (error.value.isNotEmpty()) item {
                    Text(error.value, color = Color.Red, modifier = Modifier.padding(vertical = 12.dp))
                } else if (sessions.value.isEmpty()) item {
                    Text(
                        "No calls in this room yet. A call appears here once " +
                            "people have joined it.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 12.dp),
                    )
                }
                if (sessions.value.isNotEmpty()) {
                    item {
                        Text(
                            "Calls",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                        )
                    }
                    for (session in sessions.value) {
                        // Session ids are the item keys, so they must be unique within the reply;
                        // LazyColumn rejects duplicate keys.
                        item(key = session.id) {
                            // A title, when present, is appended after a comma; a null title adds
                            // nothing.
                            val people = AttendanceWords.people(session.people.size) +
                                (session.title?.let { ", $it" } ?: "")
                            // clickable comes before padding, so the padded area is part of the
                            // tap target.
                            Column(
                                Modifier.fillMaxWidth().clickable { open.value = session }
                                    .padding(vertical = 10.dp),
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                Text(AttendanceWords.span(session), style = MaterialTheme.typography.bodyLarge)
                                Text(
                                    people,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            HorizontalDivider()
                        }
                    }
                    item {
                        Text(
                            "Tap a call to see who joined, left and for how " +
                                "long, and to share it as a CSV sheet.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(vertical = 12.dp),
                        )
                    }
                }
            }
        }
    }
}

/** One session report: times, people, durations, plain words. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttendanceSessionScreen(
    room: String,
    session: AttendanceSession,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Seeded at first composition and changed only by the loop below, so shown totals can lag real
    // time by up to one tick.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Tick so a running total moves; only hourly once the call has ended.
    LaunchedEffect(session.id, session.end) {
        // The effect is keyed on id and end. When a running call gets an end, the effect restarts
        // and moves from the 30-second interval to the hourly one. The loop stops only when the
        // effect leaves composition.
        while (true) {
            delay(if (session.end == null) 30_000L else 3_600_000L)
            now.longValue = System.currentTimeMillis()
        }
    }
    // One snapshot is shared by every row and by the export, so on-screen totals and the file's
    // totals use the same instant.
    val nowAt = now.longValue.toDouble()

    // The CSV is built only when Export is tapped, from the same nowAt. It is written to a file
    // named from the room and session, then handed to the share sheet as text/csv.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        session.title ?: AttendanceWords.time(session.start),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                actions = {
                    TextButton(onClick = {
                        val built = AttendanceCSV(
                            CallAttendance.csv(session, nowAt),
                            CallAttendance.fileName(room, session),
                        )
                        ActivitySheet.share(
                            context, built.write(context), "text/csv", "Attendance CSV",
                        )
                    }) { Text("Export CSV") }
                },
            )
        },
    ) { inner ->
        LazyColumn(Modifier.padding(inner).fillMaxSize().padding(horizontal = 16.dp)) {
            // The summary rows and the People heading share one item, so they scroll as one block.
            item {
                Labeled("Started", AttendanceWords.time(session.start))
                // A null end means the call is still running.
                Labeled("Ended", session.end?.let { AttendanceWords.time(it) } ?: "Still going")
                Labeled("People", session.people.size.toString())
                Text(
                    "People",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                )
            }
            // Each person id becomes an item key and must be unique among the rows.
            for (person in CallAttendance.rows(session)) {
                item(key = person.id) {
                    // The session end and the tick are passed down so a stay with no leave can
                    // still be totalled.
                    AttendanceRow(person, session.end, nowAt)
                    HorizontalDivider()
                }
            }
        }
    }
}

@Composable
private fun Labeled(label: String, value: String) {
    // The weighted spacer pushes the value to the right edge; Top alignment keeps a wrapping value
    // level with the label's first line.
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
        Text(label)
        Spacer(Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * One person, read aloud by a screen reader as plain words: name, role,
 * org, first join, last leave, total time.
 */
@Composable
fun AttendanceRow(person: AttendancePerson, sessionEnd: Double?, now: Double) {
    // A person with no join time shows "Unknown"; one with no leave time reads as still present.
    val first = CallAttendance.firstJoin(person)?.let { AttendanceWords.clock(it) } ?: "Unknown"
    val last = CallAttendance.lastLeave(person)?.let { AttendanceWords.clock(it) } ?: "Still in the call"
    // total receives both the session end and now, and duration turns the result into the text
    // shown.
    val total = "Total time " +
        CallAttendance.duration(CallAttendance.total(person, sessionEnd, now))
    val role = CallAttendance.roleWords(person.role)
    // Empty parts are dropped before joining, so an empty role or org adds no stray comma. A name
    // with an empty role and an empty org gives "name, First join X. Last leave Y., Total time Z".
    val words = listOf(
        person.shownName, role,
        person.org,
        "First join $first. Last leave $last.", total,
    ).filter { it.isNotEmpty() }.joinToString(", ")
    // clearAndSetSemantics replaces the children's semantics with the single words string, so a
    // screen reader hears one sentence per person and the visible Texts are not read on their own.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 8.dp)
            .clearAndSetSemantics { contentDescription = words },
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                person.shownName,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The role Text is always composed, even when empty, unlike org below.
            Text(role, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        if (person.org.isNotEmpty()) Text(
            person.org,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Text("First join $first. Last leave $last.", style = MaterialTheme.typography.labelSmall)
        // Monospace keeps digits the same width, so totals line up down the list.
        Text(total, style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace))
    }
}
