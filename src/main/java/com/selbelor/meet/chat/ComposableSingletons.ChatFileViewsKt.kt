package com.selbelor.meet.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the fixed content blocks of the chat file views. Each is a property of an object, so it is
 * built once and every caller gets the same lambda. None captures any state: colors come from
 * MaterialTheme inside each body, so they follow the theme where the lambda is invoked. Icons with
 * a null contentDescription sit beside a text label that names the action. Only the options button
 * and preview share icons carry a description of their own. The RowScope labels fit button content
 * slots. The LazyItemScope empty state can only be invoked as a lazy list item.
 */
internal object `ComposableSingletons$ChatFileViewsKt` {
    /**
     * Icon of the file options menu button.
     */
    val optionsIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.MoreHoriz, "File options", tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Label of the "Open" menu item.
     */
    val openText: @Composable () -> Unit = {
        Text("Open")
    }

    /**
     * Icon of the "Open" menu item.
     */
    val openIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Visibility, contentDescription = null
        )
    }

    /**
     * Label of the share menu item.
     */
    val shareText: @Composable () -> Unit = {
        Text(
            "Share or save to Files"
        )
    }

    /**
     * Icon of the share menu item.
     */
    val shareIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Share, contentDescription = null
        )
    }

    /**
     * Label of the delete menu item.
     */
    val deleteFileText: @Composable () -> Unit = {
        Text(
            "Delete file", color = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Icon of the delete menu item.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Confirm button label.
     */
    val openContinueText: @Composable RowScope.() -> Unit = {
        Text("Continue")
    }

    /**
     * Dismiss button label.
     */
    val openCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Delete confirmation button label.
     */
    val deleteConfirmText: @Composable RowScope.() -> Unit = {
        Text(
            "Delete", color = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Delete dismiss button label.
     */
    val deleteCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Empty state shown when the conversation has no files.
     */
    val noFilesContent: @Composable LazyItemScope.() -> Unit = {
        ChatUnavailable(
            "No files yet", Icons.Outlined.Description, "Files shared in this conversation show here.",
            Modifier.fillMaxWidth().padding(vertical = 48.dp)
        )
    }

    /**
     * Preview dialog close button label.
     */
    val previewDoneText: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    /**
     * Share icon of the preview dialog.
     */
    val previewShareIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Share, "Share", tint = MaterialTheme.colorScheme.primary
        )
    }
}
