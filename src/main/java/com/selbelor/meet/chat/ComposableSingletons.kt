/*
 * Holds ready-made composable lambdas for chat screens: text labels, icons, button contents,
 * lazy-list items and grid headers. Each is stored in a val of a Kotlin object, so one instance is
 * created when the object first loads and every caller then reuses it. Callers pass these values
 * into slot parameters, and each lambda's receiver type (none, RowScope, LazyItemScope or
 * LazyGridItemScope) decides which slots accept it. The first group builds its content inline,
 * while the settings and poll groups forward each lambda to a private composable holding the
 * actual Text or Icon call. No state is shared and no call order is required.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier

object ComposableSingletons {

  // Shared composable lambdas used by the chat parity views (labels, icons, headers and buttons).
  internal object ChatParityViewsKt {
    val notificationsText: @Composable () -> Unit = @Composable { androidx.compose.material3.Text(text = "Notifications") }

    /**
     * Draws the same icon as chevronIcon, but as a separate instance, so editing one leaves the
     * other unchanged. A null contentDescription marks the icon as decorative, so accessibility
     * services skip it and nearby text must carry the meaning.
     */
    val arrowRightIcon: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Icon(imageVector = Icons.AutoMirrored.Filled.ArrowRight, contentDescription = null)
    }

    val moveToText: @Composable () -> Unit = @Composable { androidx.compose.material3.Text(text = "Move to") }

    val folderIcon: @Composable () -> Unit = @Composable {
        androidx.compose.material3.Icon(imageVector = Icons.Filled.Folder, contentDescription = null)
    }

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
     * The RowScope receiver lets this be passed as the content slot of a Material Button or
     * TextButton. It would not type-check in a plain () -> Unit slot.
     */
    val forwardAnywayButton: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(text = "Forward anyway") }

    val cancelButton: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(text = "Cancel") }

    /**
     * Sets bodySmall at SemiBold weight, so this label renders smaller than the other button
     * labels here, which keep the button's default text style.
     */
    val viewButton: @Composable RowScope.() -> Unit = @Composable {
        androidx.compose.material3.Text(text = "View", style = androidx.compose.material3.MaterialTheme.typography.bodySmall, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
    }

    val editButton: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(text = "Edit") }

    val sendNowButton: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(text = "Send now") }

    /**
     * The color is read from MaterialTheme during composition, so the label follows the active
     * scheme's error color, including light and dark switches.
     */
    val deleteButton: @Composable RowScope.() -> Unit = @Composable {
        androidx.compose.material3.Text(text = "Delete", color = androidx.compose.material3.MaterialTheme.colorScheme.error)
    }

    /**
     * The LazyItemScope receiver fits the item slot of a lazy list, such as item { } in a
     * LazyColumn. It passes a fixed title, a Schedule icon and a description to ChatUnavailable.
     */
    val nothingScheduledItem: @Composable LazyItemScope.() -> Unit = @Composable {
        ChatUnavailable(title = "Nothing scheduled", icon = Icons.Filled.Schedule, description = "Touch and hold Send in a conversation and choose a time.")
    }

    /**
     * Horizontal padding of 32.dp applies on each side, so the text is inset 64.dp in total from
     * the item width. Vertical padding adds 6.dp above and below. onSurfaceVariant gives it the
     * theme's muted secondary color.
     */
    val sendsFromPhoneItem: @Composable LazyItemScope.() -> Unit = @Composable {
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
     * The LazyGridItemScope receiver fits the item slot of a lazy grid. Each header passes only
     * its label to PickerHeader.
     */
    val customPickerHeader: @Composable LazyGridItemScope.() -> Unit = @Composable { PickerHeader(text = "Custom") }

    val emojiPickerHeader: @Composable LazyGridItemScope.() -> Unit = @Composable { PickerHeader(text = "Emoji") }

    /**
     * doneButton and doneSheetButton render identical text, as do cancelSheetButton and
     * cancelSheetButtonAgain. Each pair consists of separate values, so a wording change must be
     * repeated in the twin if both should match.
     */
    val doneButton: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(text = "Done") }

    val cancelSheetButton: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(text = "Cancel") }

    val doneSheetButton: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(text = "Done") }

    val cancelSheetButtonAgain: @Composable RowScope.() -> Unit = @Composable { androidx.compose.material3.Text(text = "Cancel") }
  }
}

/**
 * Groups the settings screen's lambdas. Each val wraps a call to one private composable below, so
 * the visible content lives in a named function and callers see only the lambda type.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ChatSettingsKt` {
    /**
     * The property name holds the lambda's group key. Keys must stay distinct within this object.
     */
    internal val checkIcon: @Composable () -> Unit = @Composable { CheckIcon() }

    /**
     * The RowScope receiver fits slots whose content is laid out in a row. The type must match the
     * slot it fills.
     */
    internal val openSettingsContent: @Composable RowScope.() -> Unit = @Composable { OpenSettingsButtonContent() }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun CheckIcon() {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
        )
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun OpenSettingsButtonContent() {
        Text(text = "Open Settings")
    }
}

/**
 * Groups the poll views' lambdas. Button contents take RowScope, while labels and icons take no
 * receiver, to match the slots each is passed into.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ChatPollViewsKt` {
    internal val cancelContent: @Composable RowScope.() -> Unit = @Composable { CancelButtonContent() }

    internal val changeVoteContent: @Composable RowScope.() -> Unit = @Composable { ChangeVoteButtonContent() }

    internal val pollOptionsIcon: @Composable () -> Unit = @Composable { PollOptionsIcon() }

    internal val resultsLabel: @Composable () -> Unit = @Composable { ResultsLabel() }

    internal val clearVoteLabel: @Composable () -> Unit = @Composable { ClearVoteLabel() }

    internal val closePollLabel: @Composable () -> Unit = @Composable { ClosePollLabel() }

    internal val askQuestionLabel: @Composable () -> Unit = @Composable { AskQuestionLabel() }

    internal val optionLabel: @Composable () -> Unit = @Composable { OptionLabel() }

    internal val removeOptionIcon: @Composable () -> Unit = @Composable { RemoveOptionIcon() }

    /**
     * Unlike the other RowScope values here, this one emits three children. It relies on the row
     * slot to lay them out side by side.
     */
    internal val addOptionContent: @Composable RowScope.() -> Unit = @Composable { AddOptionButtonContent() }

    /**
     * Each private function below is called only from its matching val above.
     */
    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun CancelButtonContent() {
        Text(text = "Cancel")
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun ChangeVoteButtonContent() {
        Text(text = "Change vote")
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun PollOptionsIcon() {
        // Unlike most icons in this file, this one has a contentDescription, so screen readers
        // read out "Poll options". The primary tint comes from the current theme.
        Icon(
            imageVector = Icons.Filled.MoreHoriz,
            contentDescription = "Poll options",
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun ResultsLabel() {
        Text(text = "Results")
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun ClearVoteLabel() {
        Text(text = "Clear my vote")
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun ClosePollLabel() {
        // Uses the theme's error color, the same color source as the chat group's delete button.
        Text(text = "Close poll", color = MaterialTheme.colorScheme.error)
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun AskQuestionLabel() {
        Text(text = "Ask a question")
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun OptionLabel() {
        Text(text = "Option")
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun RemoveOptionIcon() {
        // Carries a description so screen readers announce the action. It is tinted with the
        // theme's error color.
        Icon(
            imageVector = Icons.Filled.RemoveCircle,
            contentDescription = "Remove this option",
            tint = MaterialTheme.colorScheme.error,
        )
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun AddOptionButtonContent() {
        // The icon is fixed at 18.dp and followed by a 6.dp spacer, so the text starts 24.dp after
        // the row's content start.
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Add an option")
    }
}
