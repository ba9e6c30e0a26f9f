package com.selbelor.meet.docs

import androidx.compose.runtime.MutableState

// Mark this row for deletion; reports the action as handled.
internal class RequestDelete(
    private val row: DocsListRow,
    private val deleteRow: MutableState<DocsListRow?>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        setDeleteRow(deleteRow, row)
        // A custom accessibility action must return a Boolean; true reports success.
        return true
    }
}
