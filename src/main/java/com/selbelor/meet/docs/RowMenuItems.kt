package com.selbelor.meet.docs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// The dropdown contents for a row's overflow menu.
private class RowMenuItems(
    private val row: DocsListRow,
    private val rowMenu: MutableState<DocsListRow?>,
    private val deleteRow: MutableState<DocsListRow?>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(receiver: ColumnScope) {
        // The menu's only item is delete. Its click handler is remembered per row, so
        // recomposition reuses it until the row changes.
        DropdownMenuItem(
            text = docsMenuItemText,
            onClick = remember(row) { MenuDeleteAction(row, rowMenu, deleteRow) },
        )
    }
}
