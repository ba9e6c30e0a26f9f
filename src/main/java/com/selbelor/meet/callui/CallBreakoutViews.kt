/*
 * Shows the host's sheet for breakout rooms, with two modes chosen by whether the stage already
 * holds rooms. With no rooms, the host picks a room count and either spreads people round-robin or
 * chooses a room for each person, then sends a plan. With rooms, the sheet lists them for renaming
 * and joining, offers menus to place unassigned people, and either sets a timer and opens the
 * rooms or sends a message and closes them. Choices made in the sheet stay in remembered local
 * state until an action fires. Every action goes through the local run helper, which marks the
 * sheet busy so controls stay disabled until the call returns.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect

import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.CallStage
import com.selbelor.meet.core.BreakoutState

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BreakoutHostSheet(engine: CallEngine, onDismiss: () -> Unit) {
    val shared = CallStage.shared
    // The rooms and their open flag come from this stage flow, so the layout switches between
    // planning and managing whenever the stage changes.
    val stage by shared.stage.collectAsState()
    // Observed so the sheet recomposes when the peers change.
    engine.peers.collectAsState().value
    // This is the room the engine is currently in, compared with room ids to decide which rooms
    // get a Join button.
    val room by engine.room.collectAsState()
    // The scope belongs to this composition, so actions launched through run are cancelled if the
    // sheet leaves composition.
    val job = rememberCoroutineScope()
    // Starts at 2; the minus and plus buttons and the suggestion below keep it within 2 to 20.
    val roomCountState = remember { mutableStateOf(2) }
    var roomCount by roomCountState
    var busy by remember { mutableStateOf(false) }
    // Pending room names keyed by room id; an entry stays here until it is overwritten or the
    // sheet is disposed, even after it has been saved.
    var renames = remember { mutableStateMapOf<String, String>() }
    // Manual picks keyed by principal, holding zero-based room indexes; people without an entry
    // fall back to round-robin.
    var assignments = remember { mutableStateMapOf<String, Int>() }
    val timerMinutesState = remember { mutableStateOf(0) }
    var timerMinutes by timerMinutesState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val assignMyselfState = remember { mutableStateOf(false) }
    var assignMyself by assignMyselfState
    // The list is recomputed on every recomposition, and its order sets the round-robin positions
    // used below.
    val people = shared.people(engine)
    val breakout = stage.breakout
    var confirmClose by remember { mutableStateOf(false) }

    // Suggests about three people per room while the count is still the default.
    LaunchedEffect(Unit) {
        if (roomCount == 2) {
            // The formula is ceil(n/3) clamped to 2..20. Seven people give (7+2)/3 = 3 rooms;
            // nobody gives 0, which becomes 2; seventy people give 24, which becomes 20.
            val suggested = maxOf(2, minOf(20, (people.size + 2) / 3))
            roomCount = suggested
        }
    }

    // Busy is set before the launch so that every control disables at once, and it is cleared only
    // after the action has returned.
    fun run(action: suspend () -> Unit) {
        busy = true
        job.launch {
            action()
            busy = false
        }
    }

    // The whole room list is sent again, not just the edited room; a blank or whitespace-only
    // rename falls back to the room's current name.
    fun saveNames(current: BreakoutState) {
        val rooms = current.rooms
        // Each room goes out as a map of name and member principals, in the stage's order, with no
        // id.
        val updated = rooms.map { mapOf("name" to ((renames[it.id] ?: it.name).trim().ifEmpty { it.name }), "members" to it.members) }
        run { shared.act("breakout_plan", mapOf("rooms" to updated)) }
    }

    Scaffold(topBar = {
        CenterAlignedTopAppBar(title = ComposableSingletonsCallBreakoutViews.breakoutRoomsTitle, actions = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsCallBreakoutViews.doneText)
        })
    }) { padding ->
        LazyColumn(modifier = Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp)) {
            if (breakout != null && breakout.rooms.isNotEmpty()) {
                item { SectionHeader(if (breakout.open) "Open" else "Planned") }
                for (entry in breakout.rooms) {
                    // Keying items by room id keeps each text field's state attached to its room
                    // when the list changes.
                    item(key = "room-${entry.id}") {
                        Column(modifier = Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                            // The field shows the pending rename if there is one; edits are sent
                            // only when the keyboard's Done action calls saveNames.
                            OutlinedTextField(
                                value = renames[entry.id] ?: entry.name,
                                onValueChange = { renames[entry.id] = it },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !busy,
                                textStyle = MaterialTheme.typography.titleMedium,
                                placeholder = ComposableSingletonsCallBreakoutViews.roomNamePlaceholder,
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(onDone = { saveNames(breakout) }),
                                singleLine = true
                            )
                            // Members are stored as principals and turned into display names
                            // through personName.
                            Text(
                                if (entry.members.isEmpty()) "Nobody yet" else entry.members.joinToString(", ") { personName(people, it) },
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            // Join appears only while rooms are open, and never on the room the
                            // engine already reports as current.
                            if (breakout.open && entry.id != room) {
                                TextButton(onClick = { shared.joinBreakout(entry); onDismiss() }, enabled = !busy) { Text("Join") }
                            }
                        }
                    }
                }
                // A person is unassigned when their principal is in no room's member list.
                val unassigned = people.filter { person -> breakout.rooms.none { it.members.contains(person.principal) } }
                for (person in unassigned) {
                    item(key = "un-${person.id}") {
                        // Each unassigned row keeps its own menu flag, keyed with the item, so
                        // only that row's menu opens.
                        var menu by remember { mutableStateOf(false) }
                        Box {
                            TextButton(onClick = { menu = true }, enabled = !busy) {
                                Text("Not assigned: ${person.name}")
                            }
                            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                for (target in breakout.rooms) {
                                    DropdownMenuItem(text = { Text(target.name) }, onClick = {
                                        menu = false
                                        run { moveToBreakout(shared, person, target) }
                                    })
                                }
                            }
                        }
                    }
                }
                // Planned rooms can be timed and opened; open rooms can be messaged and closed.
                if (!breakout.open) {
                    item {
                        var timerMenu by remember { mutableStateOf(false) }
                        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                        Box {
                            Row(modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) { timerMenu = true }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("Timer")
                                Spacer(Modifier.weight(1f))
                                Text(if (timerMinutes == 0) "No timer" else "$timerMinutes minutes", color = MaterialTheme.colorScheme.primary)
                            }
                            DropdownMenu(expanded = timerMenu, onDismissRequest = { timerMenu = false }) {
                                // A choice of 0 means no timer; the chosen value is sent only when
                                // the rooms are opened.
                                listOf(0, 5, 10, 15, 20, 30, 45, 60).forEach { minutes ->
                                    DropdownMenuItem(text = { Text(if (minutes == 0) "No timer" else "$minutes minutes") }, onClick = { timerMinutes = minutes; timerMenu = false })
                                }
                            }
                        }
                        ActionRow(Icons.Filled.PlayArrow, "Open rooms", enabled = !busy) { run { openBreakout(shared, timerMinutesState) } }
                        // This plans as many rooms again, with everyone spread round-robin.
                        ActionRow(Icons.Filled.Shuffle, "Assign again automatically", enabled = !busy) { run { planBreakoutForRooms(shared, breakout) } }
                    }
                } else {
                    item {
                        SectionHeader("Message all rooms")
                        OutlinedTextField(
                            value = message,
                            onValueChange = { message = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                            placeholder = ComposableSingletonsCallBreakoutViews.messagePlaceholder,
                            maxLines = 3
                        )
                        // The text is trimmed before the check and the send, so whitespace alone
                        // never goes out.
                        TextButton(onClick = {
                            val text = message.trim()
                            if (text.isEmpty()) return@TextButton
                            // The field is cleared inside run, after act succeeds, so the text stays
                            // visible while the send is in progress.
                            run { sendBreakoutMessage(shared, text, messageState) }
                        }, enabled = !busy && message.trim().isNotEmpty()) { Text("Send") }
                        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                        // Closing only raises a confirmation flag; the close action is sent from
                        // the dialog at the end.
                        ActionRow(Icons.Filled.Stop, "Close rooms", enabled = !busy, tint = MaterialTheme.colorScheme.error) { confirmClose = true }
                    }
                }
            } else {
                item {
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Rooms: $roomCount", modifier = Modifier.weight(1f))
                        // These enabled checks are what hold the room count between 2 and 20.
                        IconButton(onClick = { roomCount = roomCount - 1 }, enabled = !busy && roomCount > 2, content = ComposableSingletonsCallBreakoutViews.fewerRoomsIcon)
                        IconButton(onClick = { roomCount = roomCount + 1 }, enabled = !busy && roomCount < 20, content = ComposableSingletonsCallBreakoutViews.moreRoomsIcon)
                    }
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Assign people myself", modifier = Modifier.weight(1f))
                        Switch(checked = assignMyself, onCheckedChange = { assignMyself = it }, enabled = !busy)
                    }
                    Text(
                        if (people.isEmpty()) "Nobody else is in the call yet." else "${people.size} people. Automatic assignment spreads them evenly.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (assignMyself && people.isNotEmpty()) {
                    item { SectionHeader("People") }
                    // The index is the person's round-robin position, used when they have no
                    // manual pick.
                    people.forEachIndexed { position, person ->
                        item(key = "pick-${person.id}") {
                            var menu by remember { mutableStateOf(false) }
                            // The value is clamped because the count can drop after a pick. A pick
                            // of index 3 followed by a count of 3 shows Room 3; with no pick, the
                            // fifth person (position 4) in 3 rooms shows 4 % 3 + 1 = Room 2.
                            val current = minOf(roomCount - 1, assignments[person.principal] ?: (position % roomCount))
                            Box {
                                Row(modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) { menu = true }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // A person with an empty name is shown as "Joining".
                                    Text(person.name.ifEmpty { "Joining" })
                                    Spacer(Modifier.weight(1f))
                                    Text(
                                        "Room ${current + 1}",
                                        color = MaterialTheme.colorScheme.primary
                                    )
                                }
                                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                    for (index in 0 until roomCount) {
                                        // A pick stores a zero-based index, while the menu labels
                                        // count from 1.
                                        DropdownMenuItem(text = { Text("Room ${index + 1}") }, onClick = { assignments[person.principal] = index; menu = false })
                                    }
                                }
                            }
                        }
                    }
                }
                item {
                    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                    ActionRow(
                        Icons.Filled.GridView,
                        if (assignMyself) "Create rooms" else "Assign automatically",
                        enabled = !busy && people.isNotEmpty()
                    ) {
                        // Every person lands in exactly one room: manual picks are clamped below
                        // roomCount, and everyone else is spread round-robin.
                        run { planManualBreakout(shared, people, assignMyselfState, assignments, roomCountState) }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and shows whenever confirmClose is set. Confirming
    // clears the flag first and then sends breakout_close.
    if (confirmClose) {
        AlertDialog(
            onDismissRequest = { confirmClose = false },
            confirmButton = {
                TextButton(onClick = { confirmClose = false; run { closeBreakout(shared) } }) { Text("Close rooms") }
            },
            dismissButton = {
                TextButton(onClick = { confirmClose = false }, content = ComposableSingletonsCallBreakoutViews.closeCancelText)
            },
            title = { Text("Close all rooms?") },
            text = { Text("Everyone returns to the main call.") }
        )
    }
}

/**
 * The first person with a matching principal supplies the name; if nobody matches, the raw
 * principal is shown instead.
 */
private fun personName(people: List<CallPerson>, principal: String): String = people.firstOrNull { it.principal == principal }?.name ?: principal

@Composable
internal fun SectionHeader(text: String) {
    // This is the shared small-label style used for every section title in the sheet.
    Text(text, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
}

@Composable
private fun ActionRow(icon: ImageVector, label: String, enabled: Boolean, tint: Color = Color.Unspecified, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable(enabled = enabled) { onClick() }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Color.Unspecified acts as the default here and means the theme's primary colour.
        val base = if (tint == Color.Unspecified) MaterialTheme.colorScheme.primary else tint
        // A disabled row keeps its colour at 40% alpha, so a destructive row still reads as red
        // when it is dimmed.
        val resolved = if (enabled) base else base.copy(alpha = 0.4f)
        Icon(icon, null, tint = resolved)
        Spacer(Modifier.width(12.dp))
        Text(label, color = resolved)
    }
}
