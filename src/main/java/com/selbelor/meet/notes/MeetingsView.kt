/*
 * Shows the meetings kept in MeetingLog and lets the user open, share, delete and question them.
 * The list holds the open meeting's id in local state and, while that id is found in the log,
 * draws that meeting's page in place of the list. The meeting page makes notes through NotesEngine
 * and stores them with log.setNotes; the updated record comes back through log.meetings and the
 * list passes it in again. AskMeetingView serves both a saved meeting, looked up by id, and the
 * one being taken down now, taken from log.current and read through log.liveRecord(). Answers are
 * stored with log.addAsked under the same id.
 */
package com.selbelor.meet.notes

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbelor.meet.callui.CallFormat
import com.selbelor.meet.callui.callRed
import com.selbelor.meet.core.localizedDescription
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.launch

/*
 * The meetings kept on this phone (calls and meetings in the room): the list, one meeting with
 * its notes, questions and transcript, and the question box also used during a call.
 */

/** The saved meetings, newest first; a tap opens one. */
@Composable
fun MeetingsView(
    log: MeetingLog = MeetingLog.shared,
    notes: NotesEngine = NotesEngine.shared,
    onClose: (() -> Unit)? = null,
) {
    // The list, the current meeting and the last log error all come from the log's flows, so the
    // screen follows the log's changes.
    val meetings by log.meetings.collectAsState()
    val current by log.current.collectAsState()
    val lastError by log.lastError.collectAsState()
    // The open meeting is held by id, not by position, so the list changing while a page is open
    // cannot swap in another meeting.
    var open by remember { mutableStateOf<String?>(null) }

    // While a meeting is open its page replaces the list; back returns to the list.
    open?.let { id ->
        val record = meetings.firstOrNull { it.id == id }
        // When the id is no longer in the list, for example after a delete, the list shows again,
        // even though `open` still holds the old id.
        if (record != null) {
            // Registered only while a page shows, so back on the list itself goes to whatever
            // handles back outside this screen.
            BackHandler { open = null }
            MeetingView(record, onBack = { open = null }, log = log, notes = notes)
            // Returning here means the list below is not composed while a page is open.
            return
        }
    }

    BackScaffold("Meetings", onClose) {
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The meeting being taken down now is named above the saved ones.
            current?.let { now ->
                item {
                    Text(
                        "Now: ${now.name}",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            if (lastError.isNotEmpty()) {
                item { Text(lastError, Modifier.padding(horizontal = 16.dp), color = callRed, fontSize = 13.sp) }
            }
            // The empty text depends only on the saved list, so it can show under a "Now:" line.
            if (meetings.isEmpty()) {
                item {
                    Text(
                        "No meetings yet. Calls and meetings recorded in a room are kept here, on this phone.",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Keyed by id, so each row stays tied to its meeting as meetings are added or removed.
            items(meetings, key = { it.id }) { record ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { open = record.id }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    Text(record.name, fontWeight = FontWeight.SemiBold)
                    // A meeting with no end time is measured up to this recomposition, so its
                    // length is current only at the moment it is drawn. A row might read "date,
                    // length, notes".
                    Text(
                        "${MeetingRecord.dateTime(record.started)}, ${CallFormat.duration(record.started, record.ended ?: Instant.now())}" +
                            if (record.notes != null) ", notes" else "",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/**
 * One saved meeting: when and who, its notes (made on a tap), questions about it, and the
 * transcript. It can be shared as text, or deleted after a confirmation.
 */
@Composable
fun MeetingView(
    record: MeetingRecord,
    onBack: () -> Unit,
    log: MeetingLog = MeetingLog.shared,
    notes: NotesEngine = NotesEngine.shared,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The engine's availability is read here only to show its reason text.
    val availability by notes.availability.collectAsState()
    var making by remember { mutableStateOf(false) }
    var notesError by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }

    fun makeNotes() {
        making = true
        notesError = ""
        scope.launch {
            try {
                // The notes are saved in the log under this meeting's id; this page shows them
                // once the parent passes in the updated record.
                log.setNotes(notes.makeNotes(record), record.id)
            } catch (e: Exception) {
                // A NotesFailure shows its own message; any other exception, or a NotesFailure
                // with no message, shows localizedDescription.
                notesError = (e as? NotesFailure)?.message ?: e.localizedDescription
            }
            making = false
        }
    }

    // Share sends plain text, with the meeting name as subject and its shareText as body, through
    // the system chooser. FLAG_ACTIVITY_NEW_TASK lets the chooser start even if the context is not
    // an activity.
    BackScaffold(record.name, onBack, actions = {
        IconButton(onClick = {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, record.name)
                putExtra(Intent.EXTRA_TEXT, record.shareText)
            }
            context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }) { Icon(Icons.Filled.Share, contentDescription = "Share") }
        IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Filled.Delete, contentDescription = "Delete") }
    }) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "${MeetingRecord.dateTime(record.started)}, ${CallFormat.duration(record.started, record.ended ?: Instant.now())}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The place is shown only for meetings recorded in a room, and only when one was
            // typed.
            if (record.isInRoom && !record.location.isNullOrEmpty()) {
                Text("Where: ${record.location}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (record.participants.isNotEmpty()) {
                Text("People: ${record.participants.joinToString(", ")}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            HorizontalDivider()
            Text("Notes", style = MaterialTheme.typography.titleMedium)
            // Copied to a local so the null check holds for the Text below.
            val made = record.notes
            if (made != null) {
                Text(made.text)
            }
            // The reason is shown, but it does not disable the button below.
            if (!availability.isAvailable) {
                Text(availability.reason, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            Button(onClick = { makeNotes() }, enabled = !making) {
                // There are three labels: one while working, one before any notes exist, and one
                // for remaking them.
                Text(if (making) "Making notes..." else if (made == null) "Make notes" else "Make notes again")
            }
            if (notesError.isNotEmpty()) {
                Text(notesError, color = callRed, fontSize = 13.sp)
            }
            HorizontalDivider()
            // The question box is given this meeting's id, so it reads and stores answers for the
            // saved record.
            AskMeetingView(log, notes, record.id)
            HorizontalDivider()
            Text("Transcript", style = MaterialTheme.typography.titleMedium)
            // An empty transcript gets a note instead of an empty section.
            if (record.lines.isEmpty()) {
                Text("Nothing was said or written.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            for (line in record.lines) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(MeetingRecord.clock(line.at), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    // Chat lines are marked, so speaker "A" with kind "chat" and text "hi" reads
                    // "A (chat): hi".
                    Text(
                        "${line.speaker}${if (line.kind == "chat") " (chat)" else ""}: ${line.text}",
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
    // Confirming closes the dialog, deletes the record and then calls onBack, so the page does not
    // stay on a removed meeting.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete this meeting?") },
            text = { Text("Its transcript, notes and answers are removed from this phone.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    log.delete(record.id)
                    onBack()
                }) { Text("Delete", color = callRed) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Questions about a meeting, answered on the phone from its transcript: the saved meeting
 * [meetingID], or the one being taken down now when it is null. Earlier answers show above the
 * question box.
 */
@Composable
fun AskMeetingView(log: MeetingLog, notes: NotesEngine, meetingID: String? = null) {
    val meetings by log.meetings.collectAsState()
    val current by log.current.collectAsState()
    // With an id, the meeting is looked up among the saved ones and may be missing; without one,
    // it is whichever meeting the log is taking down now.
    val record = if (meetingID != null) meetings.firstOrNull { it.id == meetingID } else current
    val scope = rememberCoroutineScope()
    var question by remember { mutableStateOf("") }
    var asking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    fun ask() {
        // The open meeting is read as it stands now, with the newest lines of the call.
        val asked = (if (meetingID == null) log.liveRecord() else record) ?: return
        // The question is captured before launching, so typing during the wait does not change
        // what is stored with the answer.
        val q = question
        asking = true
        error = ""
        scope.launch {
            try {
                // Earlier answers for this meeting are passed along with the question.
                val answer = notes.ask(q, asked, asked.asked)
                // The answer is stored with an uppercase random UUID, the trimmed question and the
                // time it came back. A null meetingID stores it with the current meeting.
                log.addAsked(MeetingRecord.Asked(UUID.randomUUID().toString().uppercase(), q.trim(), answer, Instant.now()), meetingID)
                // The box is cleared only on success, so a question that failed stays there to be
                // asked again.
                question = ""
            } catch (e: Exception) {
                // A NotesFailure shows its own message; any other exception, or a NotesFailure
                // with no message, shows localizedDescription.
                error = (e as? NotesFailure)?.message ?: e.localizedDescription
            }
            asking = false
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Ask about this meeting", style = MaterialTheme.typography.titleMedium)
        // There is no record either when no meeting is being taken down or when the given id is no
        // longer saved; the box and button are disabled in both cases.
        if (record == null) {
            Text("No meeting is being taken down right now.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // orEmpty lets the loop run with no record, showing no answers.
        for (a in record?.asked.orEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(a.question, fontWeight = FontWeight.SemiBold)
                Text(a.answer)
            }
        }
        // Locked while a question is being answered, so only one ask runs at a time from this box.
        OutlinedTextField(
            value = question,
            onValueChange = { question = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = record != null && !asking,
            placeholder = { Text("Ask a question about this meeting") },
            maxLines = 3,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = { ask() }, enabled = record != null && !asking) {
                Text(if (asking) "Asking..." else "Ask")
            }
        }
        if (error.isNotEmpty()) {
            Text(error, color = callRed, fontSize = 13.sp)
        }
    }
}
