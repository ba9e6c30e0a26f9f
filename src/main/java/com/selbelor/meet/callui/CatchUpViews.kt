package com.selbelor.meet.callui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbelor.meet.captions.CatchUpService
import com.selbelor.meet.lucidAccent

/*
 * Catching up on what was said while this phone could not hear it: the offer over the call, and
 * the list that plays it back faster until the call is live again. The fixed labels come from
 * ComposableSingletonsCatchUpViews.
 */

/**
 * The catch-up strip over the call. While something is offered it says how much was missed,
 * with Catch up (the list), Play and Skip to live; while it plays, Pause and Live. Nothing shows
 * while the call is live.
 */
@Composable
fun CatchUpBar(catchUp: CatchUpService) {
    val state by catchUp.state.collectAsState()
    val offered by catchUp.offered.collectAsState()
    val lateJoin by catchUp.lateJoin.collectAsState()
    if (state == CatchUpService.State.live) return
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(
            when {
                state == CatchUpService.State.delayed -> "Catching up: ${offered.size} lines at ${CatchUpService.rateWords(catchUp.rate.value)}"
                lateJoin -> "You joined late: ${offered.size} lines were said before"
                else -> "You missed ${offered.size} lines"
            },
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            when (state) {
                CatchUpService.State.offer -> {
                    TextButton(onClick = { catchUp.showList() }, content = ComposableSingletonsCatchUpViews.catchUpText)
                    TextButton(onClick = { catchUp.play() }, content = ComposableSingletonsCatchUpViews.playContent)
                    TextButton(onClick = { catchUp.goLive("skipped") }, content = ComposableSingletonsCatchUpViews.skipToLiveText)
                }
                CatchUpService.State.delayed -> {
                    TextButton(onClick = { catchUp.pause() }, content = ComposableSingletonsCatchUpViews.pauseContent)
                    Button(
                        onClick = { catchUp.goLive() },
                        colors = ButtonDefaults.buttonColors(containerColor = callRed),
                        content = ComposableSingletonsCatchUpViews.liveText,
                    )
                }
                else -> {}
            }
        }
    }
}

/**
 * The catch-up list: the missed lines in the order they were said, the one being read marked.
 * Play reads them aloud, faster, with the call turned down; Skip to live drops the rest.
 */
@Composable
fun CatchUpSheet(catchUp: CatchUpService, onDismiss: () -> Unit) {
    val state by catchUp.state.collectAsState()
    val offered by catchUp.offered.collectAsState()
    val reading by catchUp.reading.collectAsState()
    // Read so the list follows each line's verdict.
    catchUp.buffer.collectAsState().value
    val items = offered.mapNotNull { catchUp.line(it) }
    val readingState = rememberUpdatedState(reading ?: "")
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("What you missed", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) { Text("Done") }
        }
        if (items.isEmpty()) {
            Text(
                "Nothing to catch up on.",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            items(
                count = items.size,
                key = CatchUpItemsKey({ it.id }, items),
                contentType = CatchUpItemsContentType(CatchUpItemsNullKey, items),
            ) { index ->
                CatchUpItemContent(items, readingState, index)
            }
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (state == CatchUpService.State.delayed) {
                OutlinedButton(onClick = { catchUp.pause() }, content = ComposableSingletonsCatchUpViews.pauseContent)
            } else {
                Button(
                    onClick = { catchUp.play() },
                    enabled = items.isNotEmpty() && state != CatchUpService.State.live,
                    colors = ButtonDefaults.buttonColors(containerColor = lucidAccent),
                    content = ComposableSingletonsCatchUpViews.playContent,
                )
            }
            OutlinedButton(
                onClick = { catchUp.goLive("skipped"); onDismiss() },
                content = ComposableSingletonsCatchUpViews.sheetSkipToLiveText,
            )
        }
    }
}
