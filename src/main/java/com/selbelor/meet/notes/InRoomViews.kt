/*
 * Drives the in-room recording flow from the StateFlows of one InRoomRecorder. The start form
 * keeps its fields locally, asks for the microphone, then awaits the recorder's start and closes
 * on success. The recording screen and the banner read the same state, title and start time and
 * turn them into words through stateWords against a clock tick. The recorder's `shown` flag moves
 * between them: a banner tap sets it true and Hide sets it false. Notes on the recording screen
 * are made from the MeetingLog's live record, and the recorder's stop is called only from the
 * confirm dialog.
 */
package com.selbelor.meet.notes

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbelor.meet.callui.CallFormat
import com.selbelor.meet.callui.callRed
import com.selbelor.meet.callui.rememberTick
import com.selbelor.meet.captions.CaptionService
import com.selbelor.meet.core.localizedDescription
import java.time.Instant
import kotlinx.coroutines.launch

/*
 * The screens of a meeting recorded in the room around the phone: the form that starts it, the
 * recording screen with its transcript and controls, and the banner that leads back to it while
 * it is hidden. The fixed texts come from ComposableSingletonsInRoomViews.
 */

/** The words for what the recorder is doing now, with the time since it started. */
private fun stateWords(state: InRoomRecorder.State, started: Instant?, now: Long): String {
    // The length runs from the recorder's start time to [now], given in epoch milliseconds, so it
    // moves forward each time the caller passes a newer tick.
    val length = CallFormat.duration(started, Instant.ofEpochMilli(now))
    // The when has no else, so every recorder state must have a branch here. Paused is matched by
    // type because it carries a reason; for example Paused with why "call" and a length L reads
    // "Paused (call), L".
    return when (state) {
        is InRoomRecorder.State.Paused -> "Paused (${state.why}), $length"
        InRoomRecorder.State.Recording -> "Recording, $length"
        InRoomRecorder.State.Idle -> "Not recording"
    }
}

/**
 * The strip shown over the tabs while a meeting in the room is being recorded. A tap opens the
 * recording screen again. Nothing shows while the recorder is idle.
 */
@Composable
fun InRoomBanner(recorder: InRoomRecorder) {
    // These three flows are collected before the idle check, so the banner recomposes and appears
    // as soon as recording begins.
    val state by recorder.state.collectAsState()
    val title by recorder.title.collectAsState()
    val started by recorder.started.collectAsState()
    // Returning before rememberTick means the clock is only remembered while recording or paused;
    // once the state is idle, the strip and its tick leave composition.
    if (state == InRoomRecorder.State.Idle) return
    // Passed to stateWords as milliseconds, so the banner text follows each new tick value.
    val now = rememberTick()
    // background and clickable come before padding, so both the tinted area and the tap target
    // include the padding.
    Row(
        Modifier
            .fillMaxWidth()
            .background(callRed.copy(alpha = 0.85f))
            .clickable { recorder.shown.value = true }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative; the title and the state words beside it carry the meaning.
        Icon(Icons.Outlined.RadioButtonChecked, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
        // weight(1f) with one line lets a long title take only the room that is left, so the state
        // words beside it are never pushed out.
        Text(title, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
        Text(stateWords(state, started, now), color = Color.White, fontSize = 12.sp)
    }
}

/**
 * The form that starts recording a meeting in the room: a title, where it is, who is there and
 * the language to transcribe. Start asks for the microphone first; the recorder then says why it
 * could not start, or the form closes.
 */
@Composable
fun InRoomStartView(recorder: InRoomRecorder, joined: Boolean, dismiss: () -> Unit) {
    // These fields live only in this form; nothing reaches the recorder until start.
    var title by remember { mutableStateOf("") }
    var place by remember { mutableStateOf("") }
    var people by remember { mutableStateOf("") }
    // Set while a start is being awaited; it disables the Start button and the language picker.
    var starting by remember { mutableStateOf(false) }
    // Set by the recorder, for example when it could not start, and shown under the fields.
    val problem by recorder.problem.collectAsState()
    // The language lives in the recorder, not in the form; the picker writes through setLocaleID
    // and reads it back from this flow.
    val localeID by recorder.localeID.collectAsState()
    val scope = rememberCoroutineScope()

    // The people are typed separated by commas; blanks between commas are left out.
    fun start() {
        // Set before launching, so a second tap cannot begin another start while the first is
        // awaited.
        starting = true
        scope.launch {
            // For example, people typed as "A, , B ," become ["A", "B"]. inCall passes whether a
            // call is joined.
            val ok = recorder.start(title, place, people.split(",").map { it.trim() }.filter { it.isNotEmpty() }, inCall = joined)
            // Cleared whether start returned true or false, so the button is usable again after a
            // refusal.
            starting = false
            // Only a successful start closes the form; otherwise it stays open and shows the
            // recorder's problem.
            if (ok) dismiss()
        }
    }

    // A refused microphone still goes to start, which then says what to allow.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { start() }

    // The scroll comes before the padding, so the padding scrolls with the fields.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.RadioButtonChecked, contentDescription = null, tint = callRed)
            Spacer(Modifier.width(8.dp))
            ComposableSingletonsInRoomViews.meetingInThisRoomText()
        }
        Text(
            "This phone writes down what is said in the room. It is transcribed on the phone and kept on it.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Title and place are single-line; the people field below may wrap, since it holds a
        // comma-separated list.
        OutlinedTextField(
            value = title, onValueChange = { title = it },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = ComposableSingletonsInRoomViews.titleLabel,
        )
        OutlinedTextField(
            value = place, onValueChange = { place = it },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = ComposableSingletonsInRoomViews.whereLabel,
        )
        OutlinedTextField(
            value = people, onValueChange = { people = it },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsInRoomViews.peopleLabel,
        )
        // Each language is offered as an id paired with its name; the picker is locked while a
        // start is in progress.
        PickerRow("Language", localeID, CaptionService.languages.map { it.id to it.name }, enabled = !starting) {
            recorder.setLocaleID(it)
        }
        if (problem.isNotEmpty()) {
            Text(problem, color = callRed, fontSize = 13.sp)
        }
        // Cancel only dismisses; the recorder is not touched.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = dismiss, content = ComposableSingletonsInRoomViews.startCancelText)
            Spacer(Modifier.width(8.dp))
            // Start does not call start directly. It asks for RECORD_AUDIO, and the permission
            // callback runs start whatever the answer was.
            Button(
                onClick = { microphone.launch(Manifest.permission.RECORD_AUDIO) },
                enabled = !starting,
                content = ComposableSingletonsInRoomViews.startText,
            )
        }
    }
}

/**
 * The recording screen: what the room said so far and what is being heard now, with pause and
 * resume, notes made from the transcript so far, and ending, which asks first. Hide keeps the
 * recording running and leaves the banner.
 */
@Composable
fun InRoomRecordingView(recorder: InRoomRecorder, log: MeetingLog, notes: NotesEngine) {
    // All of the recorder's flows are collected here; any change in them recomposes the whole
    // screen.
    val state by recorder.state.collectAsState()
    val title by recorder.title.collectAsState()
    val started by recorder.started.collectAsState()
    val recent by recorder.recent.collectAsState()
    val live by recorder.live.collectAsState()
    val lineCount by recorder.lineCount.collectAsState()
    val problem by recorder.problem.collectAsState()
    val now = rememberTick()
    val scope = rememberCoroutineScope()
    // Shared with the effect below, which scrolls it to the newest line.
    val listState = rememberLazyListState()
    var confirmEnd by remember { mutableStateOf(false) }
    var making by remember { mutableStateOf(false) }
    // Notes made on this screen are held only in this state and shown under the transcript.
    var notesText by remember { mutableStateOf("") }
    var notesError by remember { mutableStateOf("") }

    // New lines scroll into view.
    LaunchedEffect(recent.size) {
        // Keyed on the line count, so it reruns each time a line is added. While recent is not
        // empty the hint item is absent, so index size - 1 is the newest finished line; with 5
        // lines it scrolls to item 4.
        if (recent.isNotEmpty()) listState.animateScrollToItem(recent.size - 1)
    }

    // Notes are made from the record as it stands; the recording goes on meanwhile.
    fun makeNotes() {
        // Without a live record nothing happens: no spinner and no error.
        val record = log.liveRecord() ?: return
        making = true
        // The previous error is cleared before each new attempt.
        notesError = ""
        scope.launch {
            try {
                notesText = notes.makeNotes(record).text
            } catch (e: Exception) {
                // A NotesFailure shows its own message; any other exception, or a NotesFailure
                // with no message, shows localizedDescription.
                notesError = (e as? NotesFailure)?.message ?: e.localizedDescription
            }
            // Reset on both success and failure, so the Notes button is enabled again.
            making = false
        }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // safeDrawingPadding keeps this full-screen page clear of the system bars and cutouts.
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 2)
                    // The line count is added only when it is above zero; with 12 lines while
                    // recording it reads "Recording, L, 12 lines".
                    Text(
                        stateWords(state, started, now) + if (lineCount > 0) ", $lineCount lines" else "",
                        color = if (state is InRoomRecorder.State.Paused) Color(0xFFFF9500) else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Hiding only clears `shown`; the recording keeps running and the banner takes
                // over.
                TextButton(onClick = { recorder.shown.value = false }, content = ComposableSingletonsInRoomViews.hideText)
            }
            if (problem.isNotEmpty()) {
                Text(problem, color = callRed, fontSize = 13.sp)
            }
            // weight(1f) makes the transcript take the height between the header and the controls.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The hint shows only while there are neither finished lines nor a live line.
                if (recent.isEmpty() && live.isEmpty()) {
                    item(content = ComposableSingletonsInRoomViews.listeningHint)
                }
                items(recent) { line -> Text(line) }
                // The line still being heard comes last, in italics, after the finished lines.
                if (live.isNotEmpty()) {
                    item { Text(live, fontStyle = FontStyle.Italic, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
            if (notesText.isNotEmpty()) {
                Text(
                    notesText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (notesError.isNotEmpty()) {
                Text(notesError, color = callRed, fontSize = 13.sp)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // While paused the button offers Resume. Otherwise Pause is offered, enabled only
                // while recording, so it shows disabled when the recorder is idle.
                if (state is InRoomRecorder.State.Paused) {
                    Button(onClick = { recorder.resume() }, content = ComposableSingletonsInRoomViews.resumeContent)
                } else {
                    OutlinedButton(
                        onClick = { recorder.pause() },
                        enabled = state == InRoomRecorder.State.Recording,
                        content = ComposableSingletonsInRoomViews.pauseContent,
                    )
                }
                // Disabled while notes are being made, so only one makeNotes runs at a time from
                // this screen.
                OutlinedButton(onClick = { makeNotes() }, enabled = !making, content = ComposableSingletonsInRoomViews.notesContent)
                // The flexible spacer pushes End to the right edge, away from the other controls.
                Spacer(Modifier.weight(1f))
                // End only opens the confirmation; nothing stops yet.
                Button(
                    onClick = { confirmEnd = true },
                    colors = ButtonDefaults.buttonColors(containerColor = callRed),
                    content = ComposableSingletonsInRoomViews.endContent,
                )
            }
        }
    }
    // The dialog sits outside the Surface. Dismissing it or pressing cancel only closes it; the
    // confirm button closes it and then calls stop.
    if (confirmEnd) {
        AlertDialog(
            onDismissRequest = { confirmEnd = false },
            title = ComposableSingletonsInRoomViews.endTitle,
            text = ComposableSingletonsInRoomViews.endExplanation,
            confirmButton = {
                TextButton(onClick = { confirmEnd = false; recorder.stop() }, content = ComposableSingletonsInRoomViews.endAndSaveText)
            },
            dismissButton = {
                TextButton(onClick = { confirmEnd = false }, content = ComposableSingletonsInRoomViews.endCancelText)
            },
        )
    }
}
