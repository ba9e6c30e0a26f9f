/*
 * Draws one entry of a lazy catch-up list from items at index: a bold speaker name, a timestamp,
 * an optional speaker icon, and the line text. The row whose id equals the current value of
 * readingDelegate is the one being read. It gets a translucent accent background and the icon, and
 * keeps full-strength text. Lines whose verdict is spoken and that are not being read use the
 * dimmer variant color.
 */
package com.selbelor.meet.callui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selbelor.meet.captions.CaptionVerdict
import com.selbelor.meet.captions.CatchUpLine
import com.selbelor.meet.lucidAccent

@Composable
internal fun LazyItemScope.CatchUpItemContent(
    items: List<CatchUpLine>,
    readingDelegate: State<String>,
    index: Int,
) {
    // Throws if index is outside items, so the caller must pass a valid position.
    val line = items[index]
    // Highlight the line being read right now.
    val isSpeaking = line.id == readingDelegate.value
    // Background comes before padding, so the highlight fills the padded area too.
    val cardMod = Modifier
        .fillMaxWidth()
        .background(if (isSpeaking) lucidAccent.copy(alpha = 0.18f) else Color.Transparent)
        .padding(horizontal = 16.dp, vertical = 6.dp)
    Column(
        modifier = cardMod,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(line.name, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
            // Converts the instant to epoch seconds as a Double before formatting; for example,
            // 1500 ms gives 1.5.
            Text(
                RoomChatView.time(line.at.toEpochMilli() / 1000.0),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            if (isSpeaking) {
                Icon(
                    Icons.AutoMirrored.Filled.VolumeUp,
                    null,
                    Modifier.size(12.dp),
                    tint = lucidAccent,
                )
            }
        }
        // Spoken lines are dimmed unless they are the one being read.
        val dimmed = line.verdict == CaptionVerdict.spoken && !isSpeaking
        // Uses onSurfaceVariant only when dimmed, so a spoken line goes back to onSurface while it
        // is being read.
        Text(
            line.text,
            color = if (dimmed) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        )
    }
}
