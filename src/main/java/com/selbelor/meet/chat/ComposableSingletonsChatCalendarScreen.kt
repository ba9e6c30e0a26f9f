/*
 * Keeps a fixed set of composable lambdas, built once when the object is first used, that other
 * composables pass as labels, icons, placeholders and button contents. Values typed with a
 * RowScope receiver fit slots that lay their children out in a row, such as button bodies; the
 * others fit plain slots. Colors are read from MaterialTheme while each lambda composes, so they
 * follow the active theme rather than being fixed here. Nothing here holds mutable state, so the
 * values can be used in any order and reused freely.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.EditCalendar
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, stateless composable slot contents used by the chat calendar screen.
object `ComposableSingletons$ChatCalendarScreenKt` {

    internal val todayText: @Composable RowScope.() -> Unit = {
        Text("Today")
    }

    /**
     * A null contentDescription makes accessibility services skip this icon, so any meaning must
     * come from text placed beside it.
     */
    internal val meetMenuIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.VideoCall, contentDescription = null)
    }

    internal val meetNowText: @Composable () -> Unit = {
        Text("Meet now")
    }

    internal val meetNowIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Videocam, contentDescription = null)
    }

    internal val joinByLinkText: @Composable () -> Unit = {
        Text("Join with a link or ID")
    }

    internal val joinByLinkIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Link, contentDescription = null)
    }

    /**
     * This icon carries its own description, which screen readers announce for it.
     */
    internal val newMeetingIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.EditCalendar, contentDescription = "New meeting")
    }

    /**
     * The AutoMirrored arrows flip in right-to-left layouts, so previous and next keep pointing
     * the right way.
     */
    internal val previousWeekIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous week")
    }

    internal val nextWeekIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next week")
    }

    internal val joinText: @Composable RowScope.() -> Unit = {
        Text("Join")
    }

    /**
     * Drawn in the theme's error color to set it apart from the plain Cancel label defined next.
     */
    internal val cancelMeetingText: @Composable RowScope.() -> Unit = {
        val colorScheme = MaterialTheme.colorScheme
        val color = colorScheme.error
        Text("Cancel meeting", color = color)
    }

    internal val cancelMeetingDismissText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    // Background shown behind a row while it is swiped away.
    internal val swipeDeleteBackground: @Composable RowScope.() -> Unit = {
        val modifier = Modifier
            .fillMaxSize()
            .background(color = MaterialTheme.colorScheme.error)
            .padding(horizontal = 16.dp)
        Box(modifier, contentAlignment = Alignment.CenterEnd) {
            // onError is the theme's contrasting color for content on an error background, so the
            // label stays readable; CenterEnd with the 16 dp padding places it against the
            // trailing edge.
            val colorScheme = MaterialTheme.colorScheme
            val color = colorScheme.onError
            Text("Delete", color = color)
        }
    }

    internal val deleteText: @Composable () -> Unit = {
        Text(
            "Delete",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val titleLabel: @Composable () -> Unit = {
        Text("Title")
    }

    internal val optionalPlaceholder: @Composable () -> Unit = {
        Text("Optional")
    }

    /**
     * Date and time dialogs get separate OK and Cancel values, even though the text matches, so
     * either can change alone.
     */
    internal val dateOkText: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val dateCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val timeOkText: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val timeCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val linkPlaceholder: @Composable () -> Unit = {
        Text("Paste a link, or a meeting ID like m-k3x9q2ab7d")
    }

    /**
     * Within the row the icon, an 8 dp spacer and the 17 sp label sit side by side; the audio-only
     * value below repeats this layout with a phone icon.
     */
    internal val joinWithVideoContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Videocam, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Join with video", fontSize = 17.sp)
    }

    internal val joinAudioOnlyContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Phone, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Join with audio only", fontSize = 17.sp)
    }
}
