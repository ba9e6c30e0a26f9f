/*
 * Compose screens for phone participants in a call: a presence chip listing the callers on the
 * line, a stage placeholder, an in-call DTMF keypad, and a dialer with its add-number sheet.
 * PhoneNotice reads the phone stay from the CallStage flow itself, while PhoneStage is handed a
 * stay by its caller; both render each caller through PhoneWords. PhoneKeypad and PhoneDialer keep
 * their typed digits, busy flag and error text in remembered state. Each launches its network call
 * in a composition-scoped coroutine, so leaving the screen cancels a pending send. PhoneAddSheet
 * wraps the dialer and closes itself once a call is placed.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selbelor.meet.call.CallStage
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.PhoneDTMF
import com.selbelor.meet.core.PhoneNumber
import com.selbelor.meet.core.PhoneStay
import com.selbelor.meet.core.PhoneWords
import com.selbelor.meet.core.localizedDescription

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Sends one key over the stage's SFU link and reports the outcome through the passed state. The
 * state gets an empty string when sendDtmf returns true and a fixed message otherwise, so a later
 * success clears an earlier failure.
 */
private suspend fun sendKeyDtmf(stage: CallStage, key: String, error: MutableState<String>) {
    val ok = stage.sfu.sendDtmf(key)
    error.value = if (ok) "" else "That key did not reach the call."
}

/**
 * Call-page UI for phone participants: the presence notice, the stage
 * placeholder, the in-call keypad and the dialer.
 */

/**
 * Phone presence notice: an orange chip with the notice text, then one row
 * per caller on the line. Shows nothing while there is no phone stay.
 */
@Composable
fun PhoneNotice(stage: CallStage = CallStage.shared) {
    // Returning early from the composable emits nothing while the stay flow holds null. The chip
    // and caller rows therefore appear only once a stay exists, and vanish again when it clears.
    val stay = stage.phone.collectAsState().value ?: return
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Merging descendants lets accessibility services read the chip as a single element. The
        // icon has no description, so only the notice text is spoken.
        Row(
            modifier = Modifier
                .background(Color(0xFFFF9500), RoundedCornerShape(50))
                .padding(horizontal = 8.dp, vertical = 3.dp)
                .semantics(mergeDescendants = true) { },
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.LockOpen,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.Black,
            )
            Text(
                PhoneWords.notice(stay),
                color = Color.Black,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
        // There is one row per caller, in the order the stay lists them; an empty caller list
        // leaves just the chip.
        for (caller in stay.callers) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.Phone, contentDescription = null,
                    modifier = Modifier.size(12.dp), tint = Color.White,
                )
                Text(PhoneWords.caller(caller), color = Color.White, fontSize = 12.sp)
            }
        }
    }
}

/**
 * A phone stay on the stage: a phone glyph in a circle and the caller names,
 * or a plain "Phone call" label when no caller is known.
 */
@Composable
fun PhoneStage(stay: PhoneStay) {
    val dim = Color.White.copy(alpha = 0.7f)
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(110.dp)
                .background(Color.White.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Phone,
                contentDescription = null,
                modifier = Modifier.size(52.dp),
                tint = Color.White,
            )
        }
        // The fallback label and the caller lines exclude each other: with no callers only the
        // label shows, otherwise there is one large line per caller.
        if (stay.callers.isEmpty()) {
            Text("Phone call", color = dim, fontWeight = FontWeight.SemiBold)
        }
        for (caller in stay.callers) {
            Text(
                PhoneWords.caller(caller),
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Keypad during a call: each pressed key is appended to the shown digits
 * (last 24 kept on screen) and sent to the call stage; a failed send is shown
 * below the keys.
 */
@Composable
fun PhoneKeypad(onDismiss: () -> Unit, stage: CallStage = CallStage.shared) {
    // The scope is tied to this composition, so tone sends still in flight are cancelled when the
    // keypad leaves the screen.
    val scope = rememberCoroutineScope()
    var number by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Keypad",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onDismiss, content = ComposableSingletonsPhoneViews.keypadDoneText)
        }
        // Only the display is trimmed. After 30 presses, all 30 characters stay in number and only
        // the last 24 are shown.
        Text(
            number.takeLast(24),
            fontSize = 28.sp,
            fontWeight = FontWeight.Light,
            maxLines = 1,
        )
        // Keys are laid out three per row in PhoneDTMF order; if the key count is not a multiple
        // of three, the last row is shorter.
        for (row in PhoneDTMF.keys.chunked(3)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (s in row) {
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .background(
                                MaterialTheme.colorScheme.surfaceVariant,
                                CircleShape,
                            )
                            .clickable(role = Role.Button) {
                                // The digit is appended before the send starts, so the display
                                // updates even when the tone later fails.
                                number += s
                                scope.launch {
                                    try {
                                        stage.sendTone(s)
                                    } catch (e: CancellationException) {
                                        // Cancellation is rethrown so the coroutine ends normally
                                        // when the scope is cancelled, instead of the cancellation
                                        // being shown as an error.
                                        throw e
                                    } catch (e: Exception) {
                                        error = e.localizedDescription
                                    }
                                }
                            }
                            .semantics { contentDescription = s },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(s, fontSize = 28.sp)
                    }
                }
            }
        }
        if (error.isNotEmpty()) {
            Text(error, color = callRed, fontSize = 13.sp)
        }
    }
}

/**
 * Number entry and call button. The number is normalized against the line
 * the phone service reports; a placed call clears the field and hands its
 * result to [placed].
 */
@Composable
fun PhoneDialer(
    model: MeetModel,
    title: String,
    room: String? = null,
    enabled: Boolean = true,
    placed: (String) -> Unit,
) {
    // hello is the phone service state, and its line is passed to normalization so typed numbers
    // are read against that line.
    val hello by model.phone.collectAsState()
    val scope = rememberCoroutineScope()
    var number by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // Validation runs before the busy and enabled guard. An unusable number therefore gets its
    // hint even while a call is in progress, and only a normalized number can reach
    // model.callPhone.
    fun call() {
        val to = PhoneNumber.normalize(number, hello.line)
        if (to == null) {
            error = "Enter a phone number with its country code, like +1 941 555 0100."
            return
        }
        // The keyboard's Go action calls this directly, bypassing the Button's enabled state, so
        // busy and enabled are checked here as well.
        if (busy || !enabled) return
        busy = true
        error = ""
        scope.launch {
            try {
                // The field is cleared and placed receives the result only after callPhone
                // returns; a failure keeps the typed number for another try.
                val result = model.callPhone(to, room)
                number = ""
                placed(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.localizedDescription
            } finally {
                // The finally block resets busy after success, failure and cancellation alike,
                // which re-enables the button.
                busy = false
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Any edit clears the current error, so a stale message does not sit under a corrected
        // number.
        OutlinedTextField(
            value = number,
            onValueChange = {
                number = it
                error = ""
            },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsPhoneViews.phoneNumberLabel,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone,
                imeAction = ImeAction.Go,
            ),
            keyboardActions = KeyboardActions(onGo = { call() }),
            singleLine = true,
        )
        // The button is disabled for a blank field, while a call is in progress, or when the
        // parent passes enabled = false. While busy, its label reads Calling... instead of title.
        Button(
            onClick = { call() },
            enabled = enabled && !busy && number.isNotBlank(),
        ) {
            Icon(Icons.Filled.Call, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(if (busy) "Calling..." else title)
        }
        Text(
            "Phone call. Audio is not end-to-end encrypted.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        if (error.isNotEmpty()) {
            Text(error, color = callRed, fontSize = 13.sp)
        }
    }
}

/**
 * Sheet for dialing a phone number into [room]; closes once the call is placed.
 */
@Composable
fun PhoneAddSheet(
    model: MeetModel,
    room: String,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Add a phone number",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onDismiss, content = ComposableSingletonsPhoneViews.addSheetDoneText)
        }
        // The dialer's result string is ignored here: placing a call simply dismisses the sheet,
        // and enabled keeps its default of true.
        PhoneDialer(
            model = model,
            title = "Call",
            room = room,
            placed = { onDismiss() },
        )
    }
}
