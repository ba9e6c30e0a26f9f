/*
 * Holds top-level composable lambdas that draw fixed icons, labels and button captions, and holds
 * no state. Each lambda is created once as a val, so every screen that passes one gets the same
 * instance. The receiver type decides which slot a lambda fits. RowScope lambdas go into row-based
 * content such as buttons, LazyItemScope lambdas become lazy list items, and the ones with no
 * receiver fit plain label, placeholder or icon slots. Error-coloured entries read
 * MaterialTheme.colorScheme.error when they compose, so they follow whichever theme encloses them.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stateless composable lambdas used as slot content by the screens in
 * `ChatMoreScreens.kt`.
 */
internal val videoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Videocam, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Video")
}

/**
 * Built like videoButtonContent: an icon, then a 6 dp spacer, then the caption. Because the
 * receiver is RowScope, it can only be passed where row content is expected.
 */
internal val audioButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Phone, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Audio")
}

/**
 * Only shows the allowed-character rule as a field label. The lambda itself checks no input.
 */
internal val channelNameLabel: @Composable () -> Unit = {
    Text("Channel name (a-z, 0-9 and -)")
}

internal val saveButtonText: @Composable RowScope.() -> Unit = {
    Text("Save")
}

internal val removeCoOwnerText: @Composable () -> Unit = {
    Text("Remove as co-owner")
}

/**
 * The null contentDescription keeps this icon silent for screen readers, so the meaning has to
 * come from its paired text lambda, makeCoOwner or removeCoOwner.
 */
internal val removeCoOwnerIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.PersonRemove, contentDescription = null)
}

internal val makeCoOwnerText: @Composable () -> Unit = {
    Text("Make co-owner")
}

internal val makeCoOwnerIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Key, contentDescription = null)
}

/**
 * The colour is looked up from the theme at composition time, so light and dark schemes each
 * supply their own error colour.
 */
internal val removeFromChatText: @Composable () -> Unit = {
    Text(
        "Remove from chat",
        color = MaterialTheme.colorScheme.error,
    )
}

/**
 * The icon is tinted with the same error colour as removeFromChatText, which keeps the destructive
 * entry visually consistent.
 */
internal val removeFromChatIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.PersonOff,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error,
    )
}

internal val leaveText: @Composable RowScope.() -> Unit = {
    Text("Leave", color = MaterialTheme.colorScheme.error)
}

internal val archiveText: @Composable RowScope.() -> Unit = {
    Text("Archive", color = MaterialTheme.colorScheme.error)
}

internal val removeText: @Composable RowScope.() -> Unit = {
    Text("Remove", color = MaterialTheme.colorScheme.error)
}

internal val cancelText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val leaveConfirmText: @Composable RowScope.() -> Unit = {
    Text("Leave", color = MaterialTheme.colorScheme.error)
}

internal val cancelDialogText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val archiveConfirmText: @Composable RowScope.() -> Unit = {
    Text("Archive", color = MaterialTheme.colorScheme.error)
}

internal val cancelArchiveText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * This is the only icon here with a content description, so screen readers announce it even
 * without text beside it.
 */
internal val aiHistoryIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.History, contentDescription = "AI history")
}

internal val searchPlaceholderText: @Composable () -> Unit = {
    Text("Search in this conversation")
}

internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, contentDescription = null)
}

/**
 * The LazyItemScope receiver lets this be used as a list item. fillMaxWidth combined with
 * Alignment.Center puts the spinner in the middle of the full row, inset by 16 dp.
 */
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * An empty-state list item that passes a title, an icon and a hint to ChatUnavailable in that
 * order.
 */
internal val nothingSavedItem: @Composable LazyItemScope.() -> Unit = {
    ChatUnavailable(
        "Nothing saved",
        Icons.Filled.BookmarkBorder,
        "Touch and hold a message and choose Save for later or Remind me to keep it here.",
    )
}

internal val doneText: @Composable () -> Unit = {
    Text("Done")
}

/**
 * Unlike removeText, this has no RowScope receiver, so it fits slots typed as a plain composable
 * lambda.
 */
internal val removeConfirmText: @Composable () -> Unit = {
    Text("Remove", color = MaterialTheme.colorScheme.error)
}

internal val joinText: @Composable RowScope.() -> Unit = {
    Text("Join")
}

internal val nameFieldLabel: @Composable () -> Unit = {
    Text("Name, e.g. project-x")
}

internal val topicFieldLabel: @Composable () -> Unit = {
    Text("Topic (optional)")
}

/**
 * The example text is only shown as the label and is not a default value.
 */
internal val statusFieldLabel: @Composable () -> Unit = {
    Text("Status message, e.g. Back at 2")
}

internal val saveMessageText: @Composable RowScope.() -> Unit = {
    Text("Save message")
}

internal val forHowLongText: @Composable () -> Unit = {
    Text("For how long?")
}

internal val cancelTextButton: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
