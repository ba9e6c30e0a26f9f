/*
 * Admin screens for a meeting app: a settings section that only admins see, a list of pending
 * requests the admin approves or refuses through confirmation dialogs, and a form that creates a
 * person invite and shows it in a bottom sheet. Shared data comes from `MeetModel` flows collected
 * as Compose state (`isAdmin`, `adminItems`, `adminNote`, `presenceState`, `personInvite`), while
 * dialogs, busy flags and errors live in local remembered state. A decision marks its item busy
 * before its coroutine starts and clears it when it ends, which disables the buttons in every row
 * meanwhile. The invite sheet appears while `personInvite` is non-null, and closing it sets the
 * flow back to null.
 */
package com.selbelor.meet.social

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selbelor.meet.core.AdminItem
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.PersonInvite
import com.selbelor.meet.core.ThisDevice
import com.selbelor.meet.core.localizedDescription
import com.selbelor.meet.views.Footnote
import com.selbelor.meet.views.FormRow
import com.selbelor.meet.views.FormSection
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Admin entry point, shown only to admins. */
@Composable
fun AdminSection(model: MeetModel, openApprovals: () -> Unit, openInvite: () -> Unit) {
    val isAdmin by model.isAdmin.collectAsState()
    val items by model.adminItems.collectAsState()
    val note by model.adminNote.collectAsState()
    // Non-admins get nothing. Because the flow is still collected, the section appears on
    // recomposition as soon as `isAdmin` turns true.
    if (!isAdmin) return
    FormSection(
        title = "Admin",
        footer = "New people and their devices join only after an admin approves them, " +
            "because the relay is on the internet.",
    ) {
        FormRow(
            title = "Approvals",
            trailing = if (items.isEmpty()) "none waiting" else "${items.size} waiting",
            onClick = openApprovals,
        )
        FormRow(title = "Invite someone", onClick = openInvite)
        if (note.isNotEmpty()) Footnote(note)
    }
}

/** Requests waiting for a decision. Anything that cannot be chained on its
 *  own shows why, so the admin knows to approve it on the issuer PC. */
@Composable
fun AdminApprovalsView(model: MeetModel) {
    val items by model.adminItems.collectAsState()
    val note by model.adminNote.collectAsState()
    // `approving` and `refusing` hold the item whose dialog is open; null means that dialog is
    // closed.
    var approving by remember { mutableStateOf<AdminItem?>(null) }
    var refusing by remember { mutableStateOf<AdminItem?>(null) }
    var reason by remember { mutableStateOf("") }
    // Holds the id of the item whose decision is in flight, or null when idle. `AdminRow` disables
    // its buttons while this is non-null and shows a spinner on the matching row.
    var busy by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Keyed on `Unit`, so the pending list is fetched once when the view enters composition, not
    // on every recomposition. The Refresh button below fetches it again on demand.
    LaunchedEffect(Unit) { model.loadAdminPending() }

    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            FormSection {
                if (items.isEmpty()) {
                    Text(
                        "Nothing is waiting.",
                        modifier = Modifier.padding(vertical = 10.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                items.forEach { item ->
                    AdminRow(
                        item = item,
                        busy = busy,
                        onApprove = { approving = item },
                        onRefuse = { reason = ""; refusing = item },
                    )
                }
                if (error.isNotEmpty()) Footnote(error, color = Color.Red)
                if (note.isNotEmpty()) Footnote(note)
            }
        }
        item {
            TextButton(
                onClick = { scope.launch { model.loadAdminPending() } },
                modifier = Modifier.padding(horizontal = 16.dp),
                content = `ComposableSingletons$AdminViewsKt`.refreshText,
            )
        }
    }

    // The label falls back to the principal when the item has no name.
    approving?.let { item ->
        val label = item.name.ifEmpty { item.principal }
        AlertDialog(
            onDismissRequest = { approving = null },
            title = { Text("Approve $label?") },
            text = {
                Text(
                    if (item.checkCode.isEmpty()) "Approve only if you expected this request."
                    else "Ask $label to read the check code on their screen. " +
                        "Approve only if it is ${item.checkCode}.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    approving = null
                    decide(scope, { busy = it }, { error = it }, model, item, true)
                }, content = `ComposableSingletons$AdminViewsKt`.approveConfirmText)
            },
            dismissButton = {
                TextButton(onClick = { approving = null }, content = `ComposableSingletons$AdminViewsKt`.approveCancelText)
            },
        )
    }
    refusing?.let { item ->
        AlertDialog(
            onDismissRequest = { refusing = null },
            title = `ComposableSingletons$AdminViewsKt`.refuseTitle,
            text = {
                Column {
                    // The refusal text is sent along with the decision, which is why the dialog
                    // warns that the person sees it.
                    Text("${item.name.ifEmpty { item.principal }} is told the reason.")
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it },
                        label = `ComposableSingletons$AdminViewsKt`.reasonLabel,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    refusing = null
                    decide(scope, { busy = it }, { error = it }, model, item, false, reason)
                }, content = `ComposableSingletons$AdminViewsKt`.refuseConfirmText)
            },
            dismissButton = {
                TextButton(onClick = { refusing = null }, content = `ComposableSingletons$AdminViewsKt`.refuseCancelText)
            },
        )
    }
}

/**
 * Runs one decision in the composition's coroutine scope. `busy` is set to the item id and `error`
 * is cleared synchronously, before launching, so buttons disable on the next recomposition rather
 * than after the request. A thrown `Exception` becomes the error text. `busy` is reset to null
 * after both success and a caught failure, re-enabling every row.
 */
private fun decide(
    scope: CoroutineScope,
    setBusy: (String?) -> Unit,
    setError: (String) -> Unit,
    model: MeetModel,
    item: AdminItem,
    approve: Boolean,
    reason: String = "",
) {
    setBusy(item.id)
    setError("")
    scope.launch {
        try {
            model.decide(item, approve, reason)
        } catch (e: Exception) {
            setError(e.localizedDescription)
        }
        setBusy(null)
    }
}

@Composable
private fun AdminRow(
    item: AdminItem,
    busy: String?,
    onApprove: () -> Unit,
    onRefuse: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // Shows the name, or the principal when the name is empty. The principal is repeated below
        // only when a name exists, so it never appears twice.
        Text(item.name.ifEmpty { item.principal }, style = MaterialTheme.typography.titleMedium)
        if (item.name.isNotEmpty()) {
            Text(
                item.principal,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(adminWhat(item), style = MaterialTheme.typography.bodyMedium)
        if (item.checkCode.isNotEmpty()) {
            // Lets the admin select and copy the check code as well as read it.
            SelectionContainer {
                Text(
                    "Check code: ${item.checkCode}",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
        // A timestamp of zero or less counts as unknown and hides the line. `ts` is read as
        // seconds since the epoch.
        if (item.ts > 0) {
            Text(
                "Asked ${relative(item.ts)} ago",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Items with `chain` false cannot be approved from this screen: the Approve button below
        // is disabled for them, but Refuse stays available.
        if (!item.chain) {
            Text(
                "From an older version of Lucid Meet: approve it on the issuer PC, or refuse it here.",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFFFF9500),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Approve needs both a chainable item and no decision in flight for any item.
            Button(
                onClick = onApprove,
                enabled = item.chain && busy == null,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF34C759)),
                content = `ComposableSingletons$AdminViewsKt`.approveText,
            )
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = onRefuse, enabled = busy == null, content = `ComposableSingletons$AdminViewsKt`.refuseText)
            // Only the row whose id matches `busy` shows the spinner, even though every row's
            // buttons are disabled.
            if (busy == item.id) {
                Spacer(Modifier.width(8.dp))
                CircularProgressIndicator(Modifier.size(20.dp))
            }
        }
    }
}

/**
 * Formats the elapsed time since `ts` (seconds) in the largest whole unit, using integer division
 * that truncates. For example, 119 s gives "1 minute" and 7,200 s gives "2 hours". A timestamp in
 * the future is clamped to 0 and gives "0 seconds".
 */
private fun relative(ts: Double): String {
    // Only a count of exactly 1 stays singular, so 0 and 2 both get a trailing "s".
    fun unit(n: Long, name: String) = if (n == 1L) "1 $name" else "$n ${name}s"
    val s = maxOf(0L, System.currentTimeMillis() / 1000 - ts.toLong())
    return when {
        s < 60 -> unit(s, "second")
        s < 3600 -> unit(s / 60, "minute")
        s < 86400 -> unit(s / 3600, "hour")
        else -> unit(s / 86400, "day")
    }
}

/**
 * Describes a request by its kind, appending the device label in parentheses when there is one.
 * For example, kind "enroll" with origin "device" and label "Pixel" gives "A new device of theirs
 * (Pixel)". Unknown kinds are shown as the raw kind string.
 */
fun adminWhat(item: AdminItem): String {
    val device = if (item.deviceLabel.isEmpty()) "" else " (${item.deviceLabel})"
    return when (item.kind) {
        "enroll" -> "${if (item.origin == "device") "A new device of theirs" else "A new person's first device"}$device"
        "seed" -> "Asks for an invite for another device$device"
        "renew" -> "Renewal of a device the certificate server does not know$device"
        else -> "${item.kind}$device"
    }
}

// ── Admin invite ─────────────────────────────────────────────────────────

/** Names and emails the person only. No device is named here: the device
 *  registers itself and the admin approves it by its check code. */
@Composable
fun AdminInviteView(model: MeetModel) {
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Invites can only be made while this value equals "online"; see `canMake` below.
    val presence by model.presenceState.collectAsState()
    val invite by model.personInvite.collectAsState()

    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            FormSection(
                footer = "The invite works once and for 7 days. When the person opens it, " +
                    "their device shows a check code; approve it in Approvals after they " +
                    "read it to you.",
            ) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = `ComposableSingletons$AdminViewsKt`.nameLabel,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = `ComposableSingletons$AdminViewsKt`.emailLabel,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email, autoCorrectEnabled = false,
                    ),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        item {
            FormSection {
                // All four conditions must hold: not already busy, a name that is not empty after
                // `ThisDevice.clean`, an email containing "@", and presence exactly "online". Any
                // other presence value keeps the button disabled.
                val canMake = !busy &&
                    ThisDevice.clean(name).isNotEmpty() &&
                    email.contains("@") &&
                    presence == "online"
                TextButton(
                    enabled = canMake,
                    onClick = {
                        busy = true; error = ""
                        scope.launch {
                            try {
                                // The return value is not used here. The sheet below appears only
                                // when `model.personInvite` becomes non-null.
                                model.makePersonInvite(name, email)
                            } catch (e: Exception) {
                                error = e.localizedDescription
                            }
                            // Reached after both success and a caught failure, so the button
                            // becomes usable again either way.
                            busy = false
                        }
                    },
                ) {
                    if (busy) CircularProgressIndicator(Modifier.size(20.dp))
                    else Text("Make the invite")
                }
                if (error.isNotEmpty()) Footnote(error, color = Color.Red)
            }
        }
    }

    // `onDone` clears the model's invite, which removes the sheet from composition and resets its
    // local state.
    invite?.let { made ->
        AdminPersonInviteSheet(made, onDone = { model.personInvite.value = null })
    }
}

/**
 * Builds the text sent with an invite. The expiry uses the locale's medium date and short time in
 * the device's time zone. `trimIndent` strips the common leading indentation from the template
 * lines.
 */
fun adminInviteMessage(invite: PersonInvite): String {
    val expiry = DateTimeFormatter
        .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
        .format(invite.expires)
    return """
        Hello ${invite.name},

        You are invited to Lucid Meet.
        1. Install Lucid Meet on your phone, or Lucid Meeting Hub on your computer.
        2. Open the invite file, or copy this whole code (from LMJ1: to the end) and choose Paste invite code:

        ${invite.code}

        Your device then shows a check code. An admin approves your device and may ask you to read that code.
        This invite works once and expires $expiry.
    """.trimIndent()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminPersonInviteSheet(invite: PersonInvite, onDone: () -> Unit) {
    val context = LocalContext.current
    // Stays true for the life of the sheet. It resets only when the sheet leaves composition and a
    // later invite opens it again.
    var copied by remember { mutableStateOf(false) }
    // Keyed on `invite`, so the message is rebuilt only when a different invite is shown, not on
    // every recomposition.
    val message = remember(invite) { adminInviteMessage(invite) }

    // Swiping the sheet away runs the same `onDone` as the Done button, so both clear the invite
    // in the model.
    ModalBottomSheet(onDismissRequest = onDone) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Invite for ${invite.name}",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onDone, content = `ComposableSingletons$AdminViewsKt`.doneText)
        }
        LazyColumn {
            item {
                FormSection("Scan") {
                    // The QR code encodes only the invite code, not the surrounding message.
                    InviteQRImage(invite.code)
                    Footnote("In person: on their device, open Lucid Meet and choose Scan a code.")
                }
            }
            item {
                FormSection("Send") {
                    // Shares the full message, which includes the code and the expiry, as plain
                    // text.
                    TextButton(onClick = {
                        shareText(context, message, "Your Lucid Meet invite")
                    }, content = `ComposableSingletons$AdminViewsKt`.sendCodeContent)
                    // Shares the invite file at `invite.url`, with the same message as
                    // accompanying text.
                    TextButton(onClick = {
                        shareFile(context, invite.url, "Your Lucid Meet invite", message)
                    }, content = `ComposableSingletons$AdminViewsKt`.shareFileContent)
                    // Copies the bare code only. The button label then switches to "Copied".
                    TextButton(onClick = {
                        copyText(context, invite.code)
                        copied = true
                    }) { Text(if (copied) "Copied" else "Copy invite code") }
                }
            }
            item {
                FormSection {
                    Footnote(
                        "Anyone holding this invite can ask to join as ${invite.email}. " +
                            "Nobody gets in until an admin approves the device with its check code.",
                    )
                }
            }
        }
    }
}
