/*
 * Runs a sampler for as long as the overlay stays on screen and redraws from two sources: the rows
 * the sampler publishes, and the engine's own sending level and reason. Each row is drawn as a
 * bold name heading followed by monospace lines. First come the connection summary, the candidate
 * pair and the link figures, then one line per media stream and one per data channel. Rounding
 * numbers and writing byte counts is left to NerdView.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selbelor.meet.call.CallEngine

/**
 * Stats for nerds: once a second, per connection, the link (candidates, TURN, round trip,
 * rates), every media stream and every data channel, read by a [NerdSampler] that runs while
 * the overlay is shown.
 */
@Composable
fun NerdOverlay(engine: CallEngine, onDismiss: () -> Unit) {
    // remember keeps one sampler across recompositions, so start and stop always act on the same
    // instance.
    val sampler = remember { NerdSampler() }
    // Keyed on the engine: if a different engine is passed in, onDispose stops the old sampling
    // before start runs on the new engine. Leaving the screen also stops it.
    DisposableEffect(engine) {
        sampler.start(engine)
        onDispose { sampler.stop() }
    }
    val rows by sampler.rows.collectAsState()
    val level by engine.level.collectAsState()
    val reason by engine.levelReason.collectAsState()
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 360.dp)
            .background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(10.dp))
            .padding(8.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Row {
            Text("Stats for nerds", color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text("Hide") }
        }
        // The reason is shown in parentheses only when it is non-empty; with an empty reason the
        // line ends after the level's words.
        Line("sending ${level.words}" + if (reason.isNotEmpty()) " ($reason)" else "")
        // With no rows this notice is the only body line, and the loop below draws nothing.
        if (rows.isEmpty()) Line("No one else is connected.")
        for (peer in rows) {
            // A peer with an empty name is headed by its id instead.
            Text(peer.name.ifEmpty { peer.id }, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
            Line("${peer.connection}, ${peer.quality}, ${peer.level}; ${peer.steps}")
            val link = peer.link
            // " (TURN)" is added only when link.turn is true.
            Line("${link.local} -> ${link.remote}" + if (link.turn) " (TURN)" else "")
            // Every rate and the round trip go through NerdView.fix with 0 decimals, and a null
            // dtls value prints as "-".
            Line(
                "rtt ${NerdView.fix(link.rtt, 0)} ms, up ${NerdView.fix(link.up, 0)} kbps, down ${NerdView.fix(link.down, 0)} kbps, " +
                    "estimate ${NerdView.fix(link.outEstimate, 0)} kbps, dtls ${link.dtls ?: "-"}",
            )
            for (s in peer.streams) {
                // A stream with no codec prints "-" in its place.
                Line("${s.dir} ${s.stream} ${s.codec ?: "-"} ${NerdView.fix(s.kbps, 0)} kbps: ${NerdView.detail(s)}")
            }
            for (c in peer.channels) {
                Line(
                    "channel ${c.label} ${c.state}: sent ${NerdView.bytes(c.bytesSent)}, received ${NerdView.bytes(c.bytesReceived)}, " +
                        "${NerdView.fix(c.kbpsUp, 0)}/${NerdView.fix(c.kbpsDown, 0)} kbps",
                )
            }
        }
    }
}

@Composable
private fun Line(text: String) {
    // The monospace font keeps digits the same width, so the figures on successive lines line up.
    Text(text, color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
}
