/*
 * Builds the screen where a user picks a call room, joins it, sees who is in which room and leaves
 * the current call. Every join control goes through joinRoom, which checks the room name and
 * flags, marks a join as running, stores the cleaned name as pending and asks for permissions. The
 * permission callback then takes the pending name, runs engine.join in a coroutine and clears the
 * running flag. The typed room name is saved under "lastRoom" on every change. CallBanner shows
 * the live call with its size and a running duration.
 */
package com.selbelor.meet.callui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Portrait
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.CallStage
import com.selbelor.meet.core.Defaults
import com.selbelor.meet.core.MeetModel
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Shown as the error text when the record-audio permission is denied during a join.
 */
const val MicrophoneUsage = "Lucid Meet sends your voice in a call, records the voice and video clips you choose to send, turns your words into captions on this phone, and transcribes a meeting you record in a room."

/**
 * Asked for on each join attempt; the callback reads only the audio result, so a Bluetooth denial
 * alone never stops a join.
 */
fun callJoinPermissions(): Array<String> {
    return arrayOf("android.permission.RECORD_AUDIO", "android.permission.BLUETOOTH_CONNECT")
}

@Composable
fun RoomsView(model: MeetModel, engine: CallEngine, openBackground: () -> Unit) {
    val shared = CallStage.shared
    observeStage(shared)
    val joined = engine.joined.collectAsState()
    val notice = engine.notice.collectAsState()
    val people = model.people.collectAsState()
    val updateRequired = model.updateRequired.collectAsState()
    val phone = model.phone.collectAsState()
    // Starts from the saved last room and falls back to "ausa" when nothing is saved; remember
    // keeps the value across recompositions.
    val roomText = remember { mutableStateOf(Defaults.standard.string("lastRoom") ?: "ausa") }
    val joining = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf("") }
    // Carries the cleaned room name from joinRoom to the permission callback, which receives only
    // the permission results.
    val pendingRoom = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // A non-null update requirement disables every join control, and its reason is shown instead
    // of any error text.
    val updateBlocked = updateRequired.value != null
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val room = pendingRoom.value
        // With no pending room, a permission result does nothing; clearing the name first means
        // one request starts at most one join.
        if (room != null) {
            pendingRoom.value = null
            // A denied microphone only sets the error text and the join still goes ahead; a
            // missing key is not treated as a denial, because null is not false.
            if (result["android.permission.RECORD_AUDIO"] == false) {
                errorText.value = MicrophoneUsage
            }
            // The scope belongs to this composition, so leaving the screen cancels a running join
            // and raises a CancellationException.
            scope.launch {
                try {
                    engine.join(room)
                } catch (error: Exception) {
                    // A join cancelled by leaving the lobby is no error.
                    if (error !is CancellationException) errorText.value = error.localizedMessage ?: error.toString()
                }
                // Runs after success or a caught failure, which turns the join controls back on.
                joining.value = false
            }
        }
    }
    // Rebuilt on each recomposition from the online people. A person's rooms go into a set, so
    // each person is listed once per room, and empty room names are dropped. Example: devices in
    // "a", "a" and "", with the person's own room "b", list that person under "a" and "b".
    val byRoom = mutableMapOf<String, MutableList<String>>()
    for (person in people.value.filter { it.online }) {
        val rooms = person.devices.map { it.room }.filter { it.isNotEmpty() }.toMutableSet()
        if (person.room.isNotEmpty()) {
            rooms.add(person.room)
        }
        for (room in rooms) {
            byRoom.getOrPut(room) { mutableListOf() }.add(person.name)
        }
    }
    // Rooms are sorted by name, and the names in each room are sorted too.
    val list = byRoom.keys.sorted().map { it to (byRoom.getValue(it).sorted()) }

    Column(modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Rooms", style = MaterialTheme.typography.headlineSmall)
        if (joined.value) {
            Header("In a call")
            CallBanner(engine)
        }
        // The notice is shown only while not in a call, because the banner covers that case.
        if (notice.value.isNotEmpty() && !joined.value) {
            Text(notice.value, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Header("Join a room")
        OutlinedTextField(value = roomText.value,
            onValueChange = { setRoom(roomText, it) },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsRoomsView.roomNameLabel,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { joinRoom(updateBlocked, launcher, joining, joined, errorText, pendingRoom, roomText.value) }),
            singleLine = true)
        // These conditions match the guard in joinRoom. The label shows the cleaned name, so "
        // Test " reads "Join test".
        Button(onClick = { joinRoom(updateBlocked, launcher, joining, joined, errorText, pendingRoom, roomText.value) },
            enabled = !joining.value && clean(roomText.value).isNotEmpty() && !joined.value && !updateBlocked) {
            Icon(Icons.Filled.Call, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(if (joining.value) "Joining..." else "Join ${clean(roomText.value)}")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each quick button saves its room as the last room and then joins it.
            for (room in listOf("ausa", "test")) {
                OutlinedButton(onClick = {
                    setRoom(roomText, room)
                    joinRoom(updateBlocked, launcher, joining, joined, errorText, pendingRoom, room)
                }, enabled = !joining.value && !joined.value && !updateBlocked) {
                    Text(room)
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth().clickable(onClick = openBackground).padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Portrait, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Background", modifier = Modifier.weight(1f))
            // When the background is locked, the name of whoever set it is added in parentheses.
            Text(if (shared.backgroundLocked) "${shared.effectiveBackground.words} (${shared.backgroundSetBy})" else shared.effectiveBackground.words,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The line appears only when the "attendance" entry is exactly true; a missing entry or
        // any other value hides it.
        if (model.lastHello["attendance"] == true) {
            Text("This call keeps an attendance list for its organizers.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        val required = updateRequired.value
        // An update requirement takes priority, so a join error stays hidden until it is cleared.
        if (required != null) {
            Text(required.reason, color = callRed, fontSize = 13.sp)
        } else if (errorText.value.isNotEmpty()) {
            Text(errorText.value, color = callRed, fontSize = 13.sp)
        }
        // The dialer appears only when phone.value.out is true, and it hands the room it chooses
        // to the same join path.
        if (phone.value.out) {
            HorizontalDivider()
            Header("Call a phone number")
            PhoneDialer(model, title = "Call",
                enabled = !joining.value && !joined.value && !updateBlocked)
            { room -> joinRoom(updateBlocked, launcher, joining, joined, errorText, pendingRoom, room) }
        }
        HorizontalDivider()
        Header("Rooms in use")
        if (list.isEmpty()) {
            Text("Nobody is in a call right now.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        for ((room, names) in list) {
            val enabled = !joining.value && !joined.value && !updateBlocked
            Column(modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled) {
                    setRoom(roomText, room)
                    joinRoom(updateBlocked, launcher, joining, joined, errorText, pendingRoom, room)
                }
                .padding(vertical = 6.dp)) {
                // Rows that cannot be tapped right now are shown in gray.
                Text(room, color = if (enabled) Color.Unspecified else Color.Gray, fontWeight = FontWeight.SemiBold)
                Text(names.joinToString(", "), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Trims and lowercases the name, so " Ausa " becomes "ausa"; a name of only spaces becomes empty
 * and cannot be joined.
 */
private fun clean(text: String): String = text.trim().lowercase()

/**
 * Saves every change, so the field reopens with the last text typed or picked.
 */
private fun setRoom(room: MutableState<String>, value: String) {
    room.value = value
    Defaults.standard.set("lastRoom", value)
}

private fun joinRoom(
    blocked: Boolean, launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    joining: MutableState<Boolean>, joined: State<Boolean>,
    error: MutableState<String>, pending: MutableState<String?>, room: String
) {
    val name = clean(room)
    // Repeats the button checks because the keyboard Go action has no enabled flag; without this
    // guard it could start a second join while one is running.
    if (name.isNotEmpty() && !joining.value && !joined.value && !blocked) {
        joining.value = true
        error.value = ""
        // Set before the launch so the name is already there when the permission callback reads
        // it.
        pending.value = name
        launcher.launch(callJoinPermissions())
    }
}

@Composable
private fun Header(text: String) {
    Text(text, color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge)
}

@Composable
fun CallBanner(engine: CallEngine) {
    val room = engine.room.collectAsState()
    val peers = engine.peers.collectAsState()
    val joinedAt = engine.joinedAt.collectAsState()
    val now = rememberTick()
    val scope = rememberCoroutineScope()
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.PhoneInTalk, contentDescription = null, tint = callGreen)
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(room.value, fontWeight = FontWeight.SemiBold)
            val started = joinedAt.value?.let(Instant::ofEpochMilli)
            Text("${peers.value.size + 1} in the call, ${CallFormat.duration(started, Instant.ofEpochMilli(now))}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        OutlinedButton(onClick = { scope.launch { engine.leave() } }) { Text("Leave call") }
    }
}
