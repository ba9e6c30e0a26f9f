/*
 * Callable that stores its row in the shared row-menu state through setRowMenu, selecting that
 * row's menu.
 */
package com.selbelor.meet.docs

import androidx.compose.runtime.MutableState

// Open this row's overflow menu.
private class OpenRowMenu(
    private val row: DocsListRow,
    private val rowMenu: MutableState<DocsListRow?>,
) : () -> Unit {
    override fun invoke() {
        setRowMenu(rowMenu, row)
    }
}
