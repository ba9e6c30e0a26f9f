package com.selbelor.meet.docs

import androidx.compose.runtime.MutableState

// Mark this row as the one being edited.
private class OpenEditing(
    private val row: DocsListRow,
    private val editing: MutableState<DocsListRow?>,
) : () -> Unit {
    override fun invoke() {
        // The state holds one row, so only one row is edited at once.
        setEditing(editing, row)
    }
}
