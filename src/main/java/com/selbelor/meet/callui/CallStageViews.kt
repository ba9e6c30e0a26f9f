/*
 * Renders the call stage for the call screen: the timed toast, the host's lobby banner, the people
 * sheet with each person's host menu, and the breakout banner. Each view collects CallStage's
 * stage flow, often through CallStage.shared, and shows or hides parts based on host status,
 * presenter, hands, requests and breakout state. Host actions go through a local run helper. That
 * helper raises a busy flag, which disables the action buttons, launches the suspend action, and
 * lowers the flag when the action returns. The lobby banner launches in its own composition scope,
 * while the people sheet launches in the stage's scope. rememberTick drives the breakout
 * countdown.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbelor.meet.call.CallEngine
import com.selbelor.meet.call.CallStage
import com.selbelor.meet.core.LobbyEntry
import com.selbelor.meet.core.MeetModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
 * The call stage as the call screen shows it: the toast, the lobby, the people in the call with
 * the host's actions, raised hands and requests to present, and the breakout rooms' message and
 * countdown. The fixed labels come from ComposableSingletonsCallStageViews.
 */

/** Reads the stage's flows so the caller recomposes when the stage or the background changes. */
@Composable
fun observeStage(stage: CallStage) {
    // Each .value read subscribes the caller to that flow; the values themselves are discarded.
    stage.stage.collectAsState().value
    stage.background.collectAsState().value
    stage.orgVideo.collectAsState().value
    stage.orgLabel.collectAsState().value
}

/** The clock in epoch milliseconds, read again every [everyMs], for durations that count up. */
@Composable
fun rememberTick(everyMs: Long = 1000): Long {
    // produceState starts at the current time and is restarted if everyMs changes; the loop runs
    // until the caller leaves composition, replacing the value after each delay, so with 1000 it
    // moves forward about once a second.
    val now by produceState(System.currentTimeMillis(), everyMs) {
        while (true) {
            delay(everyMs)
            value = System.currentTimeMillis()
        }
    }
    return now
}

/** Everyone else in the call; none without an engine. */
fun people(stage: CallStage, engine: CallEngine?): List<CallPerson> =
    if (engine == null) emptyList() else stage.people(engine)

/** How long a toast stays, in milliseconds; one with an action stays longer. */
private fun toastHold(withAction: Boolean): Long = if (withAction) 8_000 else 4_000

/**
 * The stage's toast: what just happened on the stage, with its action when it has one. It hides
 * itself after a while, or when closed.
 */
@Composable
fun StageToastView(modifier: Modifier = Modifier) {
    val stage = CallStage.shared
    val toast by stage.toast.collectAsState()
    // With no toast, the view draws nothing and returns early.
    val shown = toast ?: return
    // Keyed on the toast's id, so a newer toast starts its own hold.
    LaunchedEffect(shown.id) {
        delay(toastHold(shown.action != null))
        // The toast is cleared only if it is still the one this timer started for. For example, if
        // toast 5 is replaced by toast 6 within the hold, the timer for 5 ends without hiding 6.
        if (stage._toast.value?.id == shown.id) stage._toast.value = null
    }
    Row(
        modifier
            .widthIn(max = 480.dp)
            .padding(horizontal = 16.dp)
            .background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(12.dp))
            .padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // fill = false lets a short message take only its own width, while a long one still
        // shrinks to leave room for the buttons.
        Text(shown.text, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f, fill = false))
        val act = shown.action
        if (act != null && shown.actionTitle != null) {
            // The toast is hidden before the action runs, so the action can post a new toast that
            // stays.
            TextButton(onClick = { stage._toast.value = null; act() }) { Text(shown.actionTitle) }
        }
        androidx.compose.material3.IconButton(
            onClick = { stage._toast.value = null },
            content = ComposableSingletonsCallStageViews.closeMessageIcon,
        )
    }
}

/**
 * For the host, the people waiting in the lobby: admit or deny each one, or everyone at once.
 * Nothing shows while nobody waits or this phone does not run the stage.
 */
@Composable
fun LobbyBanner(stage: CallStage = CallStage.shared) {
    val state by stage.stage.collectAsState()
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    val lobby = state.lobby
    // The banner shows only when someone is waiting and this user is the host.
    if (lobby.isEmpty() || !stage.isHost()) return

    // Sets busy so every lobby button disables until the action returns. The launch uses this
    // banner's composition scope, so the action is cancelled if the banner leaves composition.
    fun run(action: suspend () -> Unit) {
        busy = true
        scope.launch {
            action()
            busy = false
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Picks the singular form for one person; for example, 3 gives "3 people are waiting
            // to join".
            Text(
                if (lobby.size == 1) "1 person is waiting to join" else "${lobby.size} people are waiting to join",
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
            )
            // Admit all is offered only when more than one person is waiting.
            if (lobby.size > 1) {
                TextButton(onClick = { run { admitAllLobby(stage) } }, enabled = !busy, content = ComposableSingletonsCallStageViews.admitAllText)
            }
        }
        for (entry in lobby) {
            LobbyRow(entry, busy, admit = { run { admitLobbyEntry(stage, entry) } }, deny = { run { denyLobbyEntry(stage, entry) } })
        }
        // The lobby can be opened from here for everyone who comes later.
        TextButton(onClick = { run { setLobbyOption(stage, "off") } }, enabled = !busy) { Text("Let everyone in from now on") }
    }
}

@Composable
private fun LobbyRow(entry: LobbyEntry, busy: Boolean, admit: () -> Unit, deny: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(entry.name)
            // A guest's identity line, and what their rules say.
            listOf(entry.identityLine, entry.org, entry.rulesLine).filter { it.isNotEmpty() }.forEach {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
        TextButton(onClick = deny, enabled = !busy, content = ComposableSingletonsCallStageViews.denyText)
        Button(onClick = admit, enabled = !busy, content = ComposableSingletonsCallStageViews.admitText)
    }
}

/**
 * The people sheet: who is in the call, the raised hands and requests to present, the lobby and,
 * for the host, what can be done to each person (mute, let present, make host, co-organizer,
 * move to a breakout room, remove). Everyone can raise or lower their hand here.
 */
@Composable
fun CallPeopleSheet(engine: CallEngine, model: MeetModel, openSheet: (CallSheet) -> Unit, onDismiss: () -> Unit) {
    val stage = CallStage.shared
    val state by stage.stage.collectAsState()
    engine.peers.collectAsState().value
    // The stage's scope, not the sheet's: Done closing the sheet must not cancel an Allow on its way to the relay.
    val scope = stage.scope
    // Shared by every action in the sheet and in its rows, so one action in flight disables all
    // the action buttons.
    var busy by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf<CallPerson?>(null) }
    val people = stage.people(engine)
    val host = stage.isHost()
    val me = stage.myPeer

    fun run(action: suspend () -> Unit) {
        busy = true
        scope.launch {
            action()
            busy = false
        }
    }

    LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // people lists everyone else, so 1 is added for this user; three others show
                // "People (4)".
                Text("People (${people.size + 1})", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = { openSheet(CallSheet.invite) }, content = ComposableSingletonsCallStageViews.inviteContent)
                TextButton(onClick = onDismiss, content = ComposableSingletonsCallStageViews.doneText)
            }
        }
        item { LobbyBanner(stage) }
        item {
            // My own hand.
            val up = state.handUp(me)
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Raise my hand", Modifier.weight(1f))
                // Disabled until this user has a peer id; switching on sends hand_raise and
                // switching off sends hand_lower.
                Switch(checked = up, enabled = !busy && me.isNotEmpty(), onCheckedChange = { on ->
                    run { stage.act(if (on) "hand_raise" else "hand_lower") }
                })
            }
            // Only the current presenter sees this button, which sends stop for their own peer.
            if (stage.amPresenter) {
                OutlinedButton(onClick = { run { stage.act("stop", me) } }, enabled = !busy) {
                    ComposableSingletonsCallStageViews.stopPresentingText()
                }
            }
        }
        // Requests to present are listed only for the host.
        if (host && state.requests.isNotEmpty()) {
            item { SectionLabel("Asking to present") }
            items(state.requests, key = { "request-" + it.peer }) { entry ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(entry.shownName, Modifier.weight(1f))
                    TextButton(onClick = { run { denyStageEntry(stage, entry) } }, enabled = !busy, content = ComposableSingletonsCallStageViews.declineText)
                    TextButton(onClick = { run { grantStageEntry(stage, entry) } }, enabled = !busy, content = ComposableSingletonsCallStageViews.allowText)
                }
            }
        }
        if (state.hands.isNotEmpty()) {
            item { SectionLabel("Raised hands") }
            items(state.hands, key = { "hand-" + it.peer }) { entry ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the hand's position in the queue followed by the name, such as "2. "
                    // before it; if the stage gives no position, the line starts with ". ".
                    Text("${state.handOrder(entry.peer) ?: ""}. ${entry.shownName}", Modifier.weight(1f))
                    // Only the host can lower someone else's hand.
                    if (host) {
                        TextButton(onClick = { run { stage.act("hand_lower", entry.peer) } }, enabled = !busy, content = ComposableSingletonsCallStageViews.lowerText)
                    }
                }
            }
        }
        item { SectionLabel("In the call") }
        // This user's own row comes from the identity's name, or "You" when no identity is set; it
        // is never part of people.
        item { Text("${model.identity.value?.name ?: "You"} (you)", Modifier.padding(vertical = 8.dp)) }
        items(people, key = { "person-" + it.id }) { person ->
            PersonRow(stage, engine, person, host, busy, run = ::run, remove = { removing = person })
        }
        if (host) {
            item {
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Enabled only while at least one person is unmuted.
                    OutlinedButton(onClick = { run { muteAllPeople(stage, engine) } }, enabled = !busy && people.any { !it.muted }) {
                        Text("Mute everyone")
                    }
                    OutlinedButton(onClick = { openSheet(CallSheet.breakout) }, content = ComposableSingletonsCallStageViews.breakoutRoomsContent)
                }
                // The lobby mode picker is host-only and goes through run like the other actions.
                LobbyModeRow(state.lobbyMode, busy) { mode -> run { setLobbyMode(stage, mode) } }
            }
        }
    }
    // The remove confirmation clears removing before starting the action, so the dialog closes at
    // once.
    removing?.let { person ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text("Remove ${person.name.ifEmpty { "this person" }}?") },
            text = ComposableSingletonsCallStageViews.removeExplanation,
            confirmButton = {
                TextButton(onClick = { removing = null; run { removePerson(stage, person) } }, content = ComposableSingletonsCallStageViews.removeConfirmText)
            },
            dismissButton = { TextButton(onClick = { removing = null }, content = ComposableSingletonsCallStageViews.removeCancelText) },
        )
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(
        text, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
    )
}

/** Who may join without waiting: everyone, or only people of the organization. */
@Composable
private fun LobbyModeRow(mode: String, busy: Boolean, set: (String) -> Unit) {
    // Pairs each mode tag sent to the stage with its label; a tag outside this list is shown as
    // the raw tag.
    val modes = listOf("off" to "Everyone joins at once", "guests" to "Guests wait in the lobby", "all" to "Everyone waits in the lobby")
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.fillMaxWidth().clickable(enabled = !busy) { open = true }.padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Lobby", Modifier.weight(1f))
            Text(modes.firstOrNull { it.first == mode }?.second ?: mode, color = MaterialTheme.colorScheme.primary)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for ((tag, words) in modes) {
                DropdownMenuItem(text = { Text(words) }, onClick = {
                    open = false
                    if (tag != mode) set(tag)
                })
            }
        }
    }
}

/** One person in the people sheet; the host's actions open from a tap. */
@Composable
private fun PersonRow(
    stage: CallStage,
    engine: CallEngine,
    person: CallPerson,
    host: Boolean,
    busy: Boolean,
    run: (suspend () -> Unit) -> Unit,
    remove: () -> Unit,
) {
    val state by stage.stage.collectAsState()
    var menu by remember { mutableStateOf(false) }
    var moveMenu by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.fillMaxWidth().clickable(enabled = host && !busy) { menu = true }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(person.name.ifEmpty { "Joining" })
                val notes = buildList {
                    if (person.isGuest) add("Guest")
                    // A person marked Host is never also marked Co-organizer; both checks compare
                    // the principal, not the peer id.
                    if (state.host == person.principal) add("Host") else if (state.isCohost(person.principal)) add("Co-organizer")
                    // The presenter is matched by peer id, unlike the host check above.
                    if (state.presenter?.peer == person.id) add("Presenting")
                    if (person.muted) add("Muted")
                }
                if (notes.isNotEmpty()) {
                    Text(notes.joinToString(", "), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }
            TrustBadge(pid = person.id, showUnknown = true)
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Mute is offered only to someone not already muted.
            if (!person.muted) {
                DropdownMenuItem(text = ComposableSingletonsCallStageViews.muteText, leadingIcon = ComposableSingletonsCallStageViews.muteIcon, onClick = {
                    menu = false; run { mutePerson(stage, person) }
                })
            }
            // Offers stop presenting for the current presenter and let present for everyone else.
            if (state.presenter?.peer == person.id) {
                DropdownMenuItem(text = ComposableSingletonsCallStageViews.stopPresentingText, leadingIcon = ComposableSingletonsCallStageViews.stopPresentingIcon, onClick = {
                    menu = false; run { stopPerson(stage, person) }
                })
            } else {
                DropdownMenuItem(text = ComposableSingletonsCallStageViews.letPresentText, leadingIcon = ComposableSingletonsCallStageViews.letPresentIcon, onClick = {
                    menu = false; run { grantPerson(stage, person) }
                })
            }
            // The spotlight toggles: sending an empty id removes it, and sending the person's id
            // spotlights them.
            if (state.spotlight == person.id) {
                DropdownMenuItem(text = ComposableSingletonsCallStageViews.stopSpotlightText, leadingIcon = ComposableSingletonsCallStageViews.stopSpotlightIcon, onClick = {
                    menu = false; run { stage.act("spotlight", "") }
                })
            } else {
                DropdownMenuItem(text = ComposableSingletonsCallStageViews.spotlightText, leadingIcon = ComposableSingletonsCallStageViews.spotlightIcon, onClick = {
                    menu = false; run { stage.act("spotlight", person.id) }
                })
            }
            // Guests are never offered host or co-organizer.
            if (!person.isGuest) {
                DropdownMenuItem(text = ComposableSingletonsCallStageViews.makeHostText, onClick = {
                    menu = false; run { makeHostPerson(stage, person) }
                })
                val cohost = state.isCohost(person.principal)
                DropdownMenuItem(
                    text = if (cohost) ComposableSingletonsCallStageViews.removeCoOrganizerText else ComposableSingletonsCallStageViews.makeCoOrganizerText,
                    onClick = {
                        menu = false
                        run { stage.act("cohost", mapOf("principal" to person.principal, "on" to !cohost)) }
                    },
                )
            }
            val breakout = state.breakout
            // Moving someone is offered only when breakout rooms exist; the item closes this menu
            // and opens the room menu.
            if (breakout != null && breakout.rooms.isNotEmpty()) {
                DropdownMenuItem(text = ComposableSingletonsCallStageViews.moveToBreakoutText, onClick = { menu = false; moveMenu = true })
            }
            DropdownMenuItem(text = ComposableSingletonsCallStageViews.removeFromCallText, onClick = { menu = false; remove() })
        }
        // A second menu, anchored in the same box, lists every room; picking one moves the person
        // there.
        DropdownMenu(expanded = moveMenu, onDismissRequest = { moveMenu = false }) {
            for (room in state.breakout?.rooms.orEmpty()) {
                DropdownMenuItem(text = { Text(room.name) }, onClick = {
                    moveMenu = false
                    run { moveToBreakoutRoom(stage, person, room) }
                })
            }
        }
    }
}

/**
 * The breakout rooms as a participant sees them: the host's message to every room, the time
 * left before everyone returns, the rooms to join while they are open (for a host), and going
 * back to the main room when that is allowed.
 */
@Composable
fun BreakoutBanner(engine: CallEngine, stage: CallStage = CallStage.shared) {
    val state by stage.stage.collectAsState()
    val room by engine.room.collectAsState()
    val breakout = state.breakout ?: return
    // Nothing shows unless breakout state exists and the rooms are open.
    if (!breakout.open) return
    val now = rememberTick()
    // Keyed on the message's timestamp, so a new message from the host shows even after the last
    // one was hidden.
    var hidden by remember(breakout.message?.ts) { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(12.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stage.currentBreakoutRoom?.name ?: "Breakout rooms are open", color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // returnAt takes precedence over endsAt. Both are in seconds, because now is in
            // milliseconds and is divided by 1000.0 before the subtraction; for example, ends of
            // 1,000 and now of 995,000 leave 5.0 seconds.
            val ends = breakout.returnAt ?: breakout.endsAt
            if (ends != null) {
                Text(CallCountdown.words(ends - now / 1000.0), color = Color.White, fontSize = 13.sp)
            }
        }
        val message = breakout.message
        if (message != null && !hidden) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${message.name}: ${message.text}", color = Color.White, modifier = Modifier.weight(1f))
                androidx.compose.material3.IconButton(onClick = { hidden = true }, content = ComposableSingletonsCallStageViews.hideBreakoutIcon)
            }
        }
        if (stage.isHost()) {
            // The host sees every room except the one the engine is in now.
            for (entry in breakout.rooms.filter { it.id != room }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(entry.name, color = Color.White, modifier = Modifier.weight(1f))
                    TextButton(onClick = { stage.joinBreakout(entry) }, content = ComposableSingletonsCallStageViews.joinText)
                }
            }
        }
        // Offered only outside the main room and only when returning is allowed; the join target
        // is a BreakoutRoom built from breakout.main and an empty list.
        if (room != breakout.main && breakout.canReturn) {
            Spacer(Modifier.padding(2.dp))
            TextButton(onClick = { stage.joinBreakout(com.selbelor.meet.core.BreakoutRoom(breakout.main, breakout.main, emptyList())) }) {
                Text("Back to the main room")
            }
        }
    }
}
