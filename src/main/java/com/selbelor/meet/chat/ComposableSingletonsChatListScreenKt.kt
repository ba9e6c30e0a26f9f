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

/**
 * Each lambda captures nothing, so one shared instance serves every call site. Passing the same
 * instance on every recomposition lets Compose skip the slot it fills.
 */
internal object ComposableSingletonsChatListScreenKt {
    val lambda_1: @Composable () -> Unit = {
        Text("Search or start a chat")
    }

    /**
     * A null description keeps screen readers silent on this icon; the placeholder text beside it
     * already says what the field does.
     */
    val lambda_2: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Search,
            contentDescription = null
        )
    }

    /**
     * Unlike the search icon, this icon is the only label on its control, so it needs a spoken
     * description.
     */
    val lambda_3: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = "Clear"
        )
    }

    /**
     * The LazyItemScope receiver is needed for animateItem(), so these can only be used as
     * lazy-list item content.
     */
    val lambda_4: @Composable LazyItemScope.() -> Unit = {
        ChatAccountNotices()
    }

    val lambda_5: @Composable LazyItemScope.() -> Unit = {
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
                    // Marking this row as a heading lets screen readers jump between sections by
                    // heading. The 44dp minimum height keeps the row tall even if the text is
                    // short.
                    heading()
                },
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
    }

    val lambda_6: @Composable () -> Unit = {
        Text("Archive hides this conversation on this phone until a new message arrives.")
    }

    /**
     * RowScope matches the content slot of Material3 buttons, so these labels lay out inside a
     * Row.
     */
    val lambda_7: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val lambda_8: @Composable () -> Unit = {
        Text("New section")
    }

    val lambda_9: @Composable () -> Unit = {
        Text("Section name")
    }

    val lambda_10: @Composable RowScope.() -> Unit = {
        Text("Create")
    }

    val lambda_11: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val lambda_12: @Composable () -> Unit = {
        Text("Rename section")
    }

    val lambda_13: @Composable () -> Unit = {
        Text("Section name")
    }

    val lambda_14: @Composable RowScope.() -> Unit = {
        Text("Rename")
    }

    val lambda_15: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val lambda_16: @Composable () -> Unit = {
        Text("Its conversations go back to their usual sections.")
    }

    val lambda_17: @Composable RowScope.() -> Unit = {
        Text("Delete section")
    }

    val lambda_18: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val lambda_19: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Add,
            contentDescription = "New"
        )
    }

    val lambda_20: @Composable RowScope.() -> Unit = {
        Text(
            "Clear filter",
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * animateItem() animates this hint as list items are added, removed or moved, matching the
     * heading above.
     */
    val lambda_21: @Composable LazyItemScope.() -> Unit = {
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

    val lambda_22: @Composable LazyItemScope.() -> Unit = {
        ChatListSectionTitle("Conversations")
    }

    val lambda_23: @Composable LazyItemScope.() -> Unit = {
        ChatListSectionTitle("People")
    }

    val lambda_24: @Composable LazyItemScope.() -> Unit = {
        ChatListSectionTitle("Channels you can join")
    }

    val lambda_25: @Composable RowScope.() -> Unit = {
        Text("Join")
    }

    val lambda_26: @Composable RowScope.() -> Unit = {
        Text(
            "Join",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }

    val lambda_27: @Composable RowScope.() -> Unit = {
        Text("Join")
    }
}
