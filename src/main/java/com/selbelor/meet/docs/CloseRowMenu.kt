/*
 * Callable with no arguments that resets the shared row-menu state to null through setRowMenu.
 */
package com.selbelor.meet.docs

import androidx.compose.runtime.MutableState

// Dismiss the row overflow menu.
private class CloseRowMenu(
    private val rowMenu: MutableState<DocsListRow?>,
) : () -> Unit {
    override fun invoke() {
        setRowMenu(rowMenu, null)
    }
}
