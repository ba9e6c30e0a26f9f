/*
 * Holds fixed composable text and icons for the docs list screen's menus, dialogs, column editor
 * and date picker buttons. Each lambda is built once when the file loads, so every use passes the
 * same instance. Lambdas with a RowScope receiver fit Row-based button content slots, and plain
 * ones fit label or menu item slots. Destructive actions use the theme's error color.
 */
package com.selbelor.meet.docs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Constant composable labels used by the docs list screen.
 */
internal val deleteRowText: @Composable () -> Unit = {
    Text("Delete row", color = MaterialTheme.colorScheme.error)
}

private val addRowButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Add row")
}

/* -------- Columns button and column menu items -------- */

private val columnsButtonLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.TableChart, contentDescription = null)
    Text("Columns", modifier = Modifier.padding(start = 6.dp))
}

private val addColumnText: @Composable () -> Unit = {
    Text("Add column...")
}

private val editColumnText: @Composable () -> Unit = {
    Text("Edit column...")
}

/**
 * The error color is read when the lambda composes, so it follows whichever MaterialTheme
 * surrounds the call site.
 */
private val deleteColumnText: @Composable () -> Unit = {
    Text("Delete column", color = MaterialTheme.colorScheme.error)
}

/* -------- Confirmation text -------- */

private val deleteRowConfirmText: @Composable () -> Unit = {
    Text("Delete this row for everyone?")
}

/* -------- Text button labels -------- */

private val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Delete", color = MaterialTheme.colorScheme.error)
}

/**
 * The cancel labels show the same text, but each is a separate instance, so changing one's wording
 * leaves the others as they are.
 */
private val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

private val cancelDialogButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

private val saveButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Save")
}

private val clearDateButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Clear date")
}

private val setDateButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Set date")
}

/**
 * Same text and color as deleteRowText above, but with a RowScope receiver so it can fill a
 * button's content slot rather than a plain slot.
 */
private val deleteRowButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Delete row", color = MaterialTheme.colorScheme.error)
}

private val doneButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Done")
}

private val cancelPickerButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/* -------- Column editor fields -------- */

private val nameLabel: @Composable () -> Unit = {
    Text("Name")
}

private val choicesHintText: @Composable () -> Unit = {
    Text("Choices, one per line")
}
