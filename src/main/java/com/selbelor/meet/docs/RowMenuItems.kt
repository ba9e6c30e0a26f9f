/*
 * Fills a row's overflow dropdown with a single delete entry whose click handler is a
 * MenuDeleteAction.
 */
package com.selbelor.meet.docs

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// The dropdown contents for a row's overflow menu.
@Composable
fun DocsListRowMenuItems(
    row: DocsListRow,
    rowMenu: MutableState<DocsListRow?>,
    deleteRow: MutableState<DocsListRow?>,
) {
    // remember(row) reuses the handler across recompositions and builds a new one only when the
    // row changes.
    DropdownMenuItem(
        text = deleteRowText,
        onClick = remember(row) { MenuDeleteAction(row, rowMenu, deleteRow) },
    )
}
