/*
 * Draws a black, full-screen ring page: a dim header and the caller's name float in the middle,
 * and two round buttons sit near the bottom. Nothing is remembered here; each button just invokes
 * the callback it was given.
 */
package com.selbelor.meet.notify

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbelor.meet.callui.callGreen
import com.selbelor.meet.callui.callRed

/**
 * The full-screen ring shown over the lock screen for a Telecom call: the caller's name with
 * Decline and Answer. It only reports the choice; [IncomingCallActivity] acts on it.
 */
@Composable
fun SystemIncomingCallView(callerName: String, onDecline: () -> Unit, onAnswer: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the one after the name split the spare height equally, so the header and
        // name stay vertically centred and the buttons are pushed to the bottom.
        Spacer(Modifier.weight(1f))
        Text("Lucid Meet call", color = Color.White.copy(alpha = 0.7f), fontWeight = FontWeight.SemiBold)
        // A long name wraps onto at most two lines, so it cannot push the buttons off the screen.
        Text(
            text = callerName,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.headlineLarge,
        )
        Spacer(Modifier.weight(1f))
        // Top alignment keeps both circles level even if the two labels differ in height; the
        // bottom padding keeps them clear of the screen edge.
        Row(
            modifier = Modifier.padding(bottom = 48.dp),
            horizontalArrangement = Arrangement.spacedBy(70.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Decline is on the left and Answer on the right, 70 dp apart.
            RingButton("Decline", callRed, declineIcon, onDecline)
            RingButton("Answer", callGreen, answerIcon, onAnswer)
        }
    }
}

/** One round ring button with its label; the icon content comes from the shared icon lambdas. */
@Composable
private fun RingButton(title: String, color: Color, icon: @Composable () -> Unit, onClick: () -> Unit) {
    // The whole column, circle and label together, is the tap target. Merged semantics lets
    // accessibility services read it as one button named by its title.
    Column(
        modifier = Modifier
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = title },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 76 dp circle filled with the given colour, with the icon centred inside it.
        Box(modifier = Modifier.size(76.dp).background(color, CircleShape), contentAlignment = Alignment.Center) {
            icon()
        }
        Text(title, color = Color.White, fontSize = 15.sp)
    }
}
