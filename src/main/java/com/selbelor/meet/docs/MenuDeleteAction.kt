package com.selbelor.meet.docs

import androidx.compose.runtime.MutableState

// Close the menu and mark this row for deletion.
internal class MenuDeleteAction(
    private val row: DocsListRow,
    private val rowMenu: MutableState<DocsListRow?>,
    private val deleteRow: MutableState<DocsListRow?>,
) : () -> Unit {
    override fun invoke() {
        // The menu closes first; both states change within the same click.
        setRowMenu(rowMenu, null)
        setDeleteRow(deleteRow, row)
    }
}
