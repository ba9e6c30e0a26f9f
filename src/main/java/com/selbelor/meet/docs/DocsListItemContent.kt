/*
 * Renders one list row as a padded card with a long-press overflow menu. In this function, taps,
 * long presses and the accessibility delete action only write the shared MutableState holders for
 * editing, the menu and deletion, and whoever observes those holders acts on them. The three
 * internal setters write the same holders from outside composition.
 */
package com.selbelor.meet.docs

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The three MutableState holders come from the caller, so every row reads and writes the same
 * menu, editing and delete slots, and each write recomposes all of their readers.
 */
@Composable
fun DocsListItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<DocsListRow>,
    editable: Boolean,
    rowMenu: MutableState<DocsListRow?>,
    editing: MutableState<DocsListRow?>,
    deleteRow: MutableState<DocsListRow?>,
    model: DocsListModel,
    chat: DocsChat
) {
    // items[index] throws when index is out of range, so the caller must pass an index that is
    // valid for items.
    val row = items[index]
    Box(
        modifier = Modifier.padding(horizontal = 16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // With enabled = editable, both tap and long press are off, so a read-only list never
        // opens the editor or the menu by pointer.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    enabled = editable,
                    onClickLabel = if (editable) "Edits this row" else null,
                    onLongClick = { rowMenu.value = row },
                    onClick = { editing.value = row }
                )
                .semantics(mergeDescendants = true) {
                    // Accessibility action that asks to delete this row.
                    customActions = listOf(
                        CustomAccessibilityAction("Delete row") {
                            // Only an editable list marks the row, and only then is the action
                            // reported as handled. The deletion happens wherever deleteRow is observed.
                            if (editable) deleteRow.value = row
                            editable
                        }
                    )
                }
        ) {
            DocsListRowCard(
                model = model,
                row = row,
                chat = chat
            )
        }
        // The menu shows only while rowMenu holds a row equal to this one, and dismissing it sets
        // rowMenu to null, which closes it.
        DropdownMenu(
            expanded = rowMenu.value == row,
            onDismissRequest = { rowMenu.value = null }
        ) {
            DocsListRowMenuItems(
                row = row,
                rowMenu = rowMenu,
                deleteRow = deleteRow
            )
        }
    }
}

/** Opens [row]'s overflow menu; null closes it. */
internal fun setRowMenu(rowMenu: MutableState<DocsListRow?>, row: DocsListRow?) {
    rowMenu.value = row
}

/** Marks [row] for deletion; null clears the mark. */
internal fun setDeleteRow(deleteRow: MutableState<DocsListRow?>, row: DocsListRow?) {
    deleteRow.value = row
}

/** Makes [row] the one being edited; null ends editing. */
internal fun setEditing(editing: MutableState<DocsListRow?>, row: DocsListRow?) {
    editing.value = row
}
