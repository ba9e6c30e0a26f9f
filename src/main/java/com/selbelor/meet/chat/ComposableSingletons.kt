package com.selbelor.meet.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowRight
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOff
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Each val in this object is built once, so every caller gets the same lambda instance.
 */
object ComposableSingletons {

  // Shared composable lambdas used by the chat parity views (labels, icons, headers and buttons).
  internal object ChatParityViewsKt {
    val notificationsText: @Composable () -> Unit = @Composable { androidx.compose.material3.Text(text = "Notifications") }

    /**
     * AutoMirrored icons flip in right-to-left layouts, so the arrow points with the reading
     * direction. A null contentDescription marks it decorative; the neighbouring text carries the
     * meaning.
     */
    val arrowRightIcon: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Icon(imageVector = Icons.AutoMirrored.Filled.ArrowRight, contentDescription = null)
    }

    val moveToText: @Composable () -> Unit = @Composable { androidx.compose.material3.Text(text = "Move to") }

    val folderIcon: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Icon(imageVector = Icons.Filled.Folder, contentDescription = null)
    }

    /**
     * Same icon as arrowRightIcon, but a separate instance, so changing one leaves the other as it
     * is.
     */
    val chevronIcon: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Icon(imageVector = Icons.AutoMirrored.Filled.ArrowRight, contentDescription = null)
    }

    val newSectionText: @Composable () -> Unit = @Composable { androidx.compose.material3.Text(text = "New section...") }

    val createNewFolderIcon: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Icon(imageVector = Icons.Filled.CreateNewFolder, contentDescription = null)
    }

    val folderOffIcon: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Icon(imageVector = Icons.Filled.FolderOff, contentDescription = null)
    }

    val searchPeopleText: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Text(text = "Search people and conversations")
    }

    val searchIcon: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Icon(imageVector = Icons.Filled.Search, contentDescription = null)
    }

    val addNoteText: @Composable () -> Unit = @Composable { androidx.compose.material3.Text(text = "Add a note (optional)") }

    val forwardWarningText: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Text(text = "This conversation is not end-to-end encrypted. Forward anyway?")
    }

    /**
     * The RowScope receiver lets these lambdas fill slots that take RowScope content, such as
     * button content.
     */
    val forwardAnywayButton: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(text = "Forward anyway") }

    val cancelButton: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(text = "Cancel") }

    val viewButton: @Composable RowScope.() -> Unit = @Composable {
        androidx.compose.material3.Text(text = "View", style = androidx.compose.material3.MaterialTheme.typography.bodySmall, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
    }

    val editButton: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(text = "Edit") }

    val sendNowButton: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(text = "Send now") }

    /**
     * The error colour marks this as the destructive choice among the row's actions.
     */
    val deleteButton: @Composable RowScope.() -> Unit = @Composable {
        androidx.compose.material3.Text(text = "Delete", color = androidx.compose.material3.MaterialTheme.colorScheme.error)
    }

    /**
     * The LazyItemScope receiver means this is meant to be emitted as a whole item in a lazy list.
     */
    val nothingScheduledItem: @Composable LazyItemScope.() -> Unit = @Composable {
        ChatUnavailable(title = "Nothing scheduled", icon = Icons.Filled.Schedule, message = "Touch and hold Send in a conversation and choose a time.")
    }

    val sendsFromPhoneItem: @Composable LazyItemScope.() -> Unit = @Composable {
        // This text states the delivery rule to users: sent from this device, and late by up to a
        // day if the app is closed. Keep it in step with the scheduling behaviour.
        androidx.compose.material3.Text(
                    text = "Sends from this phone. If Lucid is not open then, it sends when you open Lucid (up to a day late).",
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = androidx.compose.ui.Modifier.padding(horizontal = 32.dp, vertical = 6.dp),
                )
    }

    val messageText: @Composable () -> Unit = @Composable { androidx.compose.material3.Text(text = "Message") }

    val searchEmojiText: @Composable () -> Unit = @Composable { androidx.compose.material3.Text(text = "Search custom emoji") }

    val searchEmojiIcon: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Icon(imageVector = Icons.Filled.Search, contentDescription = null)
    }

    /**
     * The LazyGridItemScope receiver makes these headers usable as items in the picker grid.
     */
    val customPickerHeader: @Composable LazyGridItemScope.() -> Unit = @Composable { PickerHeader(text = "Custom") }

    val emojiPickerHeader: @Composable LazyGridItemScope.() -> Unit = @Composable { PickerHeader(text = "Emoji") }

    val doneButton: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(text = "Done") }

    val cancelSheetButton: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(text = "Cancel") }

    val doneSheetButton: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(text = "Done") }

    /**
     * Same text as cancelButton and cancelSheetButton, but a separate instance; editing one leaves
     * the others unchanged.
     */
    val cancelSheetButtonAgain: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(text = "Cancel") }
  }
}
