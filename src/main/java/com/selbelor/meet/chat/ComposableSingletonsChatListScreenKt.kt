/*
 * Holds the chat list screen's fixed UI pieces as composable lambdas stored in vals of one object,
 * so each lambda instance is created once and reused across recompositions instead of being
 * rebuilt. Each lambda's receiver type matches the slot it fits: plain lambdas for text-field and
 * dialog slots, RowScope lambdas for button content, and LazyItemScope lambdas for lazy list
 * items. None of them read or share state; each one only emits fixed text, an icon or another
 * composable.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsChatListScreenKt {
    val searchPlaceholder: @Composable () -> Unit = {
        Text("Search or start a chat")
    }

    /**
     * A null contentDescription marks the icon as decorative, so screen readers skip it, unlike
     * clearSearchIcon and newChatIcon, which announce a label.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Search,
            contentDescription = null
        )
    }

    val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = "Clear"
        )
    }

    /**
     * The LazyItemScope receiver means this lambda can only be invoked as lazy list item content.
     */
    val accountNoticesItem: @Composable LazyItemScope.() -> Unit = {
        ChatAccountNotices()
    }

    /**
     * Padding comes after heightIn, so the 44dp minimum includes it. The 12dp top and bottom
     * padding leave at least 20dp for the text.
     */
    val textMessagesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Text messages",
            modifier = Modifier
                .animateItem()
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(
                    horizontal = 16.dp,
                    vertical = 12.dp
                )
                .semantics {
                    // Marking the header as a heading lets accessibility services jump between
                    // list sections.
                    heading()
                },
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
    }

    val archiveExplanation: @Composable () -> Unit = {
        Text("Archive hides this conversation on this phone until a new message arrives.")
    }

    /**
     * Button-content lambdas take RowScope to fit the content parameter of Material 3 buttons. The
     * same "Cancel" text appears in several separate vals, one for each dialog.
     */
    val confirmCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The title and label vals are separate: one fills the dialog title slot and the other labels
     * the name input.
     */
    val newSectionTitle: @Composable () -> Unit = {
        Text("New section")
    }

    val newSectionLabel: @Composable () -> Unit = {
        Text("Section name")
    }

    val createSectionText: @Composable RowScope.() -> Unit = {
        Text("Create")
    }

    val newSectionCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val renameSectionTitle: @Composable () -> Unit = {
        Text("Rename section")
    }

    val renameSectionLabel: @Composable () -> Unit = {
        Text("Section name")
    }

    val renameSectionText: @Composable RowScope.() -> Unit = {
        Text("Rename")
    }

    val renameSectionCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val deleteSectionExplanation: @Composable () -> Unit = {
        Text("Its conversations go back to their usual sections.")
    }

    val deleteSectionText: @Composable RowScope.() -> Unit = {
        Text("Delete section")
    }

    val deleteSectionCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val newChatIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Add,
            contentDescription = "New"
        )
    }

    /**
     * bodyMedium overrides the button's default text style for this label only.
     */
    val clearFilterText: @Composable RowScope.() -> Unit = {
        Text(
            "Clear filter",
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * animateItem lets the hint animate when the list changes. onSurfaceVariant renders it in a
     * muted colour.
     */
    val emptySectionHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Touch and hold a conversation and choose Move to.",
            modifier = Modifier
                .animateItem()
                .padding(
                    horizontal = 16.dp,
                    vertical = 8.dp
                ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    val conversationsTitle: @Composable LazyItemScope.() -> Unit = {
        ChatListSectionTitle("Conversations")
    }

    val peopleTitle: @Composable LazyItemScope.() -> Unit = {
        ChatListSectionTitle("People")
    }

    val joinableChannelsTitle: @Composable LazyItemScope.() -> Unit = {
        ChatListSectionTitle("Channels you can join")
    }

    val joinChannelText: @Composable RowScope.() -> Unit = {
        Text("Join")
    }

    /**
     * Bold labelMedium styling distinguishes this Join label from joinChannelText and
     * joinUpNextText, which use the default style.
     */
    val joinLiveMeetingText: @Composable RowScope.() -> Unit = {
        Text(
            "Join",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }

    val joinUpNextText: @Composable RowScope.() -> Unit = {
        Text("Join")
    }
}
