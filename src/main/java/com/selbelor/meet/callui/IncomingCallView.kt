/*
 * Shows a full-screen incoming-call screen while the model holds a pending invite, and sends
 * Decline and Answer back to the model. IncomingCallCover watches model.incomingCall and wraps
 * IncomingCallView in a Dialog that cannot be dismissed. The view starts a ring coroutine keyed on
 * the invite id, so leaving composition or switching to another invite cancels it. After 30
 * seconds the ring loop clears the invite as missed, but only if that same invite is still
 * pending. While an update is required, Answer is disabled but Decline stays usable.
 */
package com.selbelor.meet.callui

import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.VibratorManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selbelor.meet.chat.ChatRingPolicy
import com.selbelor.meet.call.CallSystemHooks
import com.selbelor.meet.core.AppUpdateChannel
import com.selbelor.meet.core.IncomingInvite
import com.selbelor.meet.core.MeetModel
import com.selbelor.meet.core.PhoneWords
import com.selbelor.meet.core.UpdateRequired
import com.selbelor.meet.lucidAccent
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

@Composable
fun IncomingCallCover(model: MeetModel, hidden: Boolean = false) {
    // Any change to incomingCall recomposes this function, and null means no invite is pending.
    val invite = model.incomingCall.collectAsState().value
    // Returning early drops the Dialog from composition, which also cancels the ring coroutine
    // started inside IncomingCallView.
    if (hidden || invite == null) return
    // The empty dismiss handler and the disabled back and outside-tap dismissal mean the cover
    // closes only when incomingCall changes in the model.
    Dialog(
        onDismissRequest = { },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        IncomingCallView(model, invite)
    }
}

@Composable
fun IncomingCallView(model: MeetModel, call: IncomingInvite) {
    val context = LocalContext.current
    val updateRequired = model.updateRequired.collectAsState().value
    // When phone is null, or PhoneWords.who gives null, the name falls back to fromName and then
    // to the raw from field; for example, fromName "" and from "x" gives "x".
    val who = call.phone?.let(PhoneWords::who)
        ?: call.fromName.ifEmpty { call.from }

    // Keyed on call.id, so recompositions for the same invite keep one ring loop, and a new invite
    // restarts it.
    LaunchedEffect(call.id) {
        ring(context, model, call)
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        Text(
            text = if (call.phone != null) "Phone call" else "Lucid Meet call",
            color = Color.White.copy(alpha = 0.7f),
            fontWeight = FontWeight.SemiBold,
        )
        Box(
            modifier = Modifier.size(130.dp).background(lucidAccent.copy(alpha = 0.7f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (call.phone != null) {
                Icon(Icons.Filled.Call, contentDescription = null, modifier = Modifier.size(64.dp), tint = Color.White)
            } else {
                Text(CallFormat.initials(who), color = Color.White, fontSize = 56.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Text(
            text = call.phone?.let(PhoneWords::ringTitle) ?: who,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.headlineLarge,
        )
        if (call.phone != null) {
            // The subtitle line is left out when PhoneWords gives an empty string.
            PhoneWords.ringSubtitle(call.phone!!).takeIf { it.isNotEmpty() }?.let {
                Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 20.sp)
            }
            Text(
                "Phone call. Audio is not end-to-end encrypted.",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        } else if (!call.room.startsWith("c-")) {
            // This is reached only for non-phone invites, and rooms whose name starts with "c-"
            // get no room line.
            Text("Room ${call.room}", color = Color.White.copy(alpha = 0.7f), fontSize = 20.sp)
        }
        Spacer(Modifier.weight(1f))
        // While an update is required, its reason and a button that opens AppUpdateChannel replace
        // normal answering, matching the disabled Answer action below.
        updateRequired?.let {
            Text(it.reason, color = Color.White.copy(alpha = 0.85f), textAlign = TextAlign.Center)
            Button(
                onClick = { AppUpdateChannel.open(context, null) },
                colors = ButtonDefaults.buttonColors(containerColor = lucidAccent),
                content = ComposableSingletonsIncomingCallView.openAppTesterText,
            )
        }
        Row(
            modifier = Modifier.padding(bottom = 48.dp),
            horizontalArrangement = Arrangement.spacedBy(70.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Decline is always enabled, so an invite can still be rejected while an update blocks
            // answering.
            RingAction(
                title = "Decline",
                icon = Icons.Filled.CallEnd,
                color = callRed,
                enabled = true,
                onClick = { model.declineIncoming() },
            )
            RingAction(
                title = "Answer",
                icon = Icons.Filled.Call,
                color = callGreen,
                enabled = updateRequired == null,
                onClick = { model.answerIncoming() },
            )
        }
    }
}

/**
 * Draws a round icon button with a label, greyed to 0.4 alpha and not clickable when disabled;
 * merged semantics give screen readers one node named by title, and the icon's null description
 * avoids announcing it twice.
 */
@Composable
private fun RingAction(
    title: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    color: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = title },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(76.dp).background(color, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(34.dp), tint = Color.White)
        }
        Text(title, color = Color.White, fontSize = 15.sp)
    }
}

// Rings and vibrates for up to 30 s; if the invite is still pending afterwards, it is dropped as missed.
private suspend fun ring(context: Context, model: MeetModel, call: IncomingInvite) {
    // A null telecom hook counts as not owning audio; when it does own audio, both the tone and
    // the vibration are skipped.
    val ownsAudio = CallSystemHooks.telecom?.ownsAudio == true
    // Quiet mode only silences the tone; vibration still runs unless ownsAudio is true.
    val quiet = ownsAudio || ChatRingPolicy.quiet(call.room)
    // The deadline is checked before each 2 s pause, so the loop makes about 15 passes, at roughly
    // 0, 2 … 28 s, and stops at the 30 s check.
    val deadline = System.currentTimeMillis() + 30_000L
    // This uses the default notification sound, not the ringtone type; if getRingtone gives null,
    // tone stays null and only vibration runs.
    val tone = if (quiet) null else RingtoneManager.getRingtone(
        context,
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
    )?.apply {
        audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    }
    // A failed cast or a missing service leaves vibrator null, so the loop then only plays the
    // tone.
    val vibrator = if (ownsAudio) null else
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator

    try {
        while (coroutineContext.isActive && System.currentTimeMillis() < deadline) {
            // The tone is restarted only after it finishes, so a short sound repeats about every 2
            // s; the null check skips this in quiet mode.
            if (tone?.isPlaying == false) tone.play()
            // The waveform waits 0 ms, buzzes 60 ms, pauses 80 ms and buzzes 60 ms, and -1 means
            // no repeat, so each pass is one double buzz.
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 60, 80, 60), -1))
            // If the coroutine is cancelled during this delay, an exception is thrown, so the
            // finally block runs and the missed-call handling below is skipped.
            delay(2_000L)
        }
    } finally {
        // Stopping in finally silences the tone both on timeout and on cancellation.
        tone?.stop()
    }
    // If the invite was cleared or replaced during ringing, nothing is marked missed.
    if (model.incomingCall.value?.id != call.id) return
    // Clearing the invite hides the cover through IncomingCallCover.
    model.incomingCall.value = null
    model.log("call: missed call from ${call.from} in ${call.room}")
}
