/*
 * Holds fixed composable lambdas for the icons and labels of the chat canvas and list screens: a
 * new-item button with canvas and list choices, back navigation, a done action, a read-only notice
 * and a delete-or-cancel choice. Each value is created once, when the object is first loaded, and
 * the same lambda instance is reused on every use. Values typed with a RowScope or LazyItemScope
 * receiver can only be invoked inside a slot that supplies that scope.
 */
package com.selbelor.meet.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$ChatDocsViewsKt` {

    internal val newDocIcon: @Composable () -> Unit =
        {
            Icon(Icons.Filled.Add, "New canvas or list")
        }

    internal val newCanvasText: @Composable () -> Unit =
        {
            Text("New canvas")
        }

    internal val canvasIcon: @Composable () -> Unit =
        {
            Icon(Icons.Filled.Description, null)
        }

    internal val newListText: @Composable () -> Unit =
        {
            Text("New list")
        }

    internal val listIcon: @Composable () -> Unit =
        {
            Icon(Icons.AutoMirrored.Filled.ListAlt, null)
        }

    internal val doneText: @Composable RowScope.() -> Unit =
        {
            Text("Done")
        }

    /**
     * The LazyItemScope receiver means this text can only be emitted as an item of a lazy list.
     */
    internal val readOnlyNote: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = "Canvases and lists are read-only on this phone. Edit them on the desktop.",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

    internal val backIcon: @Composable () -> Unit =
        {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
        }

    /**
     * The tint replaces the default content color, so the icon uses the same error color as the
     * delete label.
     */
    internal val deleteIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Filled.Delete,
                null,
                tint = MaterialTheme.colorScheme.error,
            )
        }

    internal val deleteText: @Composable RowScope.() -> Unit =
        {
            Text("Delete", color = MaterialTheme.colorScheme.error)
        }

    internal val cancelText: @Composable RowScope.() -> Unit =
        {
            Text("Cancel")
        }
}
