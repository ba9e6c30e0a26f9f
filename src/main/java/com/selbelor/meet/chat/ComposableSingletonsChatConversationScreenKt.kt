/*
 * Holds fixed pieces of the chat conversation UI as composable lambda values: icons, button
 * labels, empty-list items and a swipe background. Each value is built once when the object is
 * first used and then shared, so the same lambda instance can be handed to composables on every
 * recomposition. The receiver type of each lambda matches the slot it fits: RowScope for
 * button-style content, LazyItemScope for lazy list items, and no receiver for plain slots. None
 * take parameters, so all text is fixed, while theme colors are read each time a lambda is
 * composed.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.PersonAddAlt
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsChatConversationScreenKt {
    /**
     * The "Back" string is the icon's content description, which accessibility services read
     * aloud.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            "Back",
        )
    }

    val addPeopleIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.PersonAddAlt, "Add people")
    }

    /**
     * The error color comes from MaterialTheme when composed, so it follows whichever color scheme
     * is active.
     */
    val leaveConfirmText: @Composable RowScope.() -> Unit = {
        Text("Leave", color = MaterialTheme.colorScheme.error)
    }

    val leaveCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val archiveConfirmText: @Composable RowScope.() -> Unit = {
        Text("Archive", color = MaterialTheme.colorScheme.error)
    }

    val archiveCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Spells out that archiving affects only this device and lasts until the next incoming
     * message.
     */
    val archiveExplanation: @Composable () -> Unit = {
        Text(
            "Archive hides this conversation on this phone until a new message arrives.",
        )
    }

    val videoCallText: @Composable () -> Unit = {
        Text("Video call")
    }

    /**
     * A null content description marks the icon as decorative, so the next label is the only thing
     * announced.
     */
    val videoCallIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Videocam, contentDescription = null)
    }

    val audioCallText: @Composable () -> Unit = {
        Text("Audio call")
    }

    val audioCallIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Phone, contentDescription = null)
    }

    /**
     * Decorative check mark, so it gets no content description.
     */
    val chosenLevelIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Check, contentDescription = null)
    }

    val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.MoreHoriz, "More")
    }

    val joinMeetingText: @Composable RowScope.() -> Unit = {
        Text("Join")
    }

    /**
     * The LazyItemScope receiver means this can only be invoked inside a lazy list item.
     */
    val noPinsContent: @Composable LazyItemScope.() -> Unit = {
        ChatUnavailable(
            title = "No pinned messages",
            icon = Icons.Outlined.PushPin,
            description = "Long-press a message and choose Pin.",
        )
    }

    /**
     * The Box fills the swiped row; CenterEnd alignment with a 20dp horizontal inset places the
     * label near the trailing edge.
     */
    val unpinSwipeBackground: @Composable RowScope.() -> Unit = {
        Box(
            Modifier
                .fillMaxSize()
                .background(ChatColors.orange)
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Text("Unpin", color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }

    val unpinText: @Composable () -> Unit = {
        Text("Unpin")
    }

    val searchPeoplePlaceholder: @Composable () -> Unit = {
        Text("Search people")
    }

    val searchPeopleIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }

    /**
     * onSurfaceVariant gives this empty-state line a dimmer tone than regular text.
     */
    val nobodyToAddContent: @Composable LazyItemScope.() -> Unit = {
        val muted = MaterialTheme.colorScheme.onSurfaceVariant
        Text(
            "Nobody to add.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = muted,
        )
    }
}
