/*
 * Holds fixed pieces of Compose UI for an in-room meeting flow: field labels, a listening hint,
 * button faces and the text of an end-meeting confirmation. Each piece is a lambda created once
 * and stored in a field of a single object. Lambdas with a RowScope receiver fit only RowScope
 * slots, such as Material button content. The LazyItemScope one fits only lazy list item content,
 * and the plain ones fit any composable slot. The object keeps no state beyond these fields, so no
 * call order is required.
 */
package com.selbelor.meet.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Because the object is initialised once, each lambda is allocated a single time and the same
 * instance is handed to every caller. Each field is a var, so a reassignment is seen by every
 * later read.
 */
internal object ComposableSingletonsInRoomViews {

    var meetingInThisRoomText: @Composable () -> Unit = @Composable {
        Text(text = "Meeting in this room")
    }

    /**
     * Shows the same word as endCancelText below, but it is a separate lambda instance.
     */
    var startCancelText: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "Cancel")
    }

    var startText: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "Start", fontWeight = FontWeight.Bold)
    }

    var titleLabel: @Composable () -> Unit = @Composable {
        Text(text = "Title (for example: Weekly site review)")
    }

    var whereLabel: @Composable () -> Unit = @Composable {
        Text(text = "Where (optional)")
    }

    var peopleLabel: @Composable () -> Unit = @Composable {
        Text(text = "People (optional, separated by commas)")
    }

    var hideText: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "Hide")
    }

    /**
     * The colour is read from the theme at composition time, so it follows whichever colour scheme
     * is current.
     */
    var listeningHint: @Composable (LazyItemScope.() -> Unit) = @Composable {
        Text(
            text = "Listening. What is said in the room appears here.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * resumeContent, pauseContent, notesContent and endContent share one layout: an icon, a 6 dp
     * gap, then a label. The icon's contentDescription is null because the adjacent Text already
     * names the action for screen readers.
     */
    var resumeContent: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.RadioButtonChecked,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Resume")
    }

    var pauseContent: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.PauseCircle,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Pause")
    }

    var notesContent: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Filled.AutoAwesome,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Notes")
    }

    /**
     * Both the icon tint and the text are set explicitly to white instead of inheriting the
     * surrounding content colour.
     */
    var endContent: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Outlined.StopCircle,
            contentDescription = null,
            tint = Color.White,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "End", color = Color.White)
    }

    var endTitle: @Composable () -> Unit = @Composable {
        Text(text = "End this meeting?")
    }

    var endExplanation: @Composable () -> Unit = @Composable {
        Text(
            text = "It is saved on this phone in Calls, Meetings, where you can make notes and ask about it.",
        )
    }

    /**
     * The red is fixed with Color.Red rather than taken from MaterialTheme, so it does not change
     * with the colour scheme.
     */
    var endAndSaveText: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "End and save", color = Color.Red)
    }

    var endCancelText: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "Cancel")
    }
}
