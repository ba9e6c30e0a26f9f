/*
 * Semantics block that gives a row one custom accessibility action, whose handler RequestDelete
 * stores the row in the shared delete state.
 */
package com.selbelor.meet.docs

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions

// Exposes a delete custom accessibility action for the row.
private class DeleteRowSemantics(
    private val row: DocsListRow,
    private val deleteRow: MutableState<DocsListRow?>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // Assigning the list replaces earlier custom actions, and the handler returns true to
        // report the action as handled.
        receiver.customActions = listOf(
            CustomAccessibilityAction("Delete row", RequestDelete(row, deleteRow))
        )
    }
}
