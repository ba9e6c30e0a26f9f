package com.selbelor.meet.social

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.Person
import com.selbelor.meet.core.ThisDevice
import com.selbelor.meet.core.str
import com.selbelor.meet.views.Footnote
import com.selbelor.meet.views.FormSection
import java.io.File
import kotlinx.coroutines.launch

/* The social sheets: invites waiting for me (join or dismiss, or move my own call here), inviting
   the people who are online into a call, and adding another device of mine with its invite. */

private val singletons = `ComposableSingletons$SocialViewsKt`

/** Invites to calls that wait for an answer, each with Join and Dismiss; while no call is joined
 *  here, a call one of my other devices is in can be moved here. While a call is joined, more
 *  people can be invited into it. */
@Composable
fun SocialInvitesBanner(model: MeetModel, joinedRoom: () -> String?) {
    val invites by model.invites.collectAsState()
    val devices by model.myDevices.collectAsState()
    val room = joinedRoom()
    var inviting by remember { mutableStateOf(false) }
    // My other devices that are in a call somewhere; this phone is not one of them.
    val elsewhere = if (room == null) devices.filter { it.room.isNotEmpty() && it.device != ThisDevice.id } else emptyList()
    if (invites.isEmpty() && elsewhere.isEmpty() && room == null) return
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        invites.forEach { invite ->
            val from = invite.str("from_name")?.ifEmpty { null } ?: invite.str("from") ?: ""
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("$from invites you to ${invite.str("room") ?: ""}", Modifier.weight(1f))
                TextButton(onClick = { model.acceptInvite(invite) }, content = singletons.joinText)
                TextButton(onClick = { model.declineInvite(invite.str("id") ?: "") }, content = singletons.dismissText)
            }
        }
        elsewhere.forEach { device ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("${device.label} is in ${device.room}", Modifier.weight(1f))
                TextButton(onClick = { model.onJoinRequest?.invoke(device.room, emptyMap()) }, content = singletons.moveCallHereText)
            }
        }
        if (room != null) {
            OutlinedButton(onClick = { inviting = true }, content = singletons.invitePeopleContent)
            if (inviting) SocialInviteSheet(model, room, emptyMap(), onDismiss = { inviting = false })
        }
    }
}

/** Choose people who are online and invite them into [room]; when the model answers with a room
 *  to join (a new call), it is joined here. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SocialInviteSheet(model: MeetModel, room: String, host: Map<String, Any?>, onDismiss: () -> Unit) {
    val people by model.people.collectAsState()
    val me = model.identity.collectAsState().value?.email
    val chosen = remember { mutableStateOf(emptySet<String>()) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Only people online, not me and not already in this room, can be invited.
    val online: List<Person> = people.filter { it.online && it.principal != me && (room.isEmpty() || it.room != room) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onDismiss, content = singletons.cancelText)
            Row(Modifier.weight(1f)) {}
            if (busy.value) CircularProgressIndicator(Modifier.size(20.dp))
            Button(
                onClick = {
                    busy.value = true
                    error.value = ""
                    scope.launch { inviteRequest(model, room, host, onDismiss, chosen, error, busy) }
                },
                enabled = chosen.value.isNotEmpty() && !busy.value,
                content = singletons.inviteText,
            )
        }
        if (error.value.isNotEmpty()) {
            Text(error.value, Modifier.padding(horizontal = 16.dp), color = Color.Red)
        }
        LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            if (online.isEmpty()) {
                item(content = singletons.nobodyOnlineContent)
            }
            items(
                count = online.size,
                key = SocialInviteSheetItemKey({ (it as Person).principal }, online),
                contentType = SocialInviteSheetItemContentType(SocialInviteSheetItemType, online),
            ) { index ->
                with(SocialInviteSheetItemContent(online, chosen)) { Content(index) }
            }
        }
    }
}

/** Add another device of mine: name it, and share the invite file (or show its QR code) that the
 *  model makes for it. Done clears the invite. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SocialAddDeviceSheet(model: MeetModel, onDone: () -> Unit) {
    val context = LocalContext.current
    val made by model.newDeviceInvite.collectAsState()
    val pending by model.pendingDeviceAdds.collectAsState()
    val label = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val done = {
        model.newDeviceInvite.value = null
        onDone()
    }

    ModalBottomSheet(onDismissRequest = done) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(Modifier.weight(1f)) {}
            TextButton(onClick = done, content = singletons.doneText)
        }
        LazyColumn {
            val invite = made
            if (invite == null) {
                item {
                    FormSection {
                        OutlinedTextField(
                            value = label.value,
                            onValueChange = { label.value = it },
                            label = singletons.deviceNameLabel,
                            placeholder = singletons.deviceNamePlaceholder,
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        TextButton(
                            enabled = !busy.value && ThisDevice.clean(label.value).isNotEmpty(),
                            onClick = {
                                busy.value = true
                                error.value = ""
                                scope.launch { addDeviceRequest(model, label, error, busy) }
                            },
                        ) {
                            if (busy.value) CircularProgressIndicator(Modifier.size(20.dp))
                            else Text("Make the invite")
                        }
                        if (error.value.isNotEmpty()) Footnote(error.value, color = Color.Red)
                        pending.forEach { Footnote("${it.label}: waiting for an admin to approve the invite.") }
                    }
                }
            } else {
                item {
                    FormSection(invite.label) {
                        InviteQRImage(invite.code)
                        Button(
                            onClick = { shareFile(context, invite.url, "Lucid Meet invite ${invite.label}", invite.code) },
                            content = singletons.shareFileContent,
                        )
                    }
                }
            }
            item(content = singletons.inviteWarningSection)
        }
    }
}

/** The QR code of a share code, drawn crisp; nothing when the code does not fit a QR code. */
@Composable
fun InviteQRImage(code: String) {
    val bitmap = remember(code) { InviteQR.image(code)?.asImageBitmap() } ?: return
    Image(
        bitmap = bitmap,
        contentDescription = "Invite QR code",
        filterQuality = FilterQuality.None,
        modifier = Modifier.padding(vertical = 8.dp).size(240.dp),
    )
}

/** Offers [text] to the share sheet, with [subject] for apps that take one (mail). */
fun shareText(ctx: Context, text: String, subject: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    start(ctx, Intent.createChooser(send, null))
}

/** Offers [file] to the share sheet through the app's FileProvider, with [subject] and [text]
 *  beside it. */
fun shareFile(ctx: Context, file: File, subject: String, text: String) {
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/octet-stream"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, text)
        clipData = ClipData.newRawUri(file.name, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    start(ctx, Intent.createChooser(send, subject))
}

/** Puts [text] on the clipboard. */
fun copyText(ctx: Context, text: String) {
    ctx.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText("Lucid Meet", text))
}

/** Outside an Activity a new task is needed to start the chooser. */
private fun start(ctx: Context, intent: Intent) {
    if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    ctx.startActivity(intent)
}
