package com.selbelor.meet.docs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Renders each column of the row as a labeled line.
private class DocsCells(
    private val model: DocsListModel,
    private val row: DocsListRow,
    private val chat: DocsChat,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(receiver: ColumnScope) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Lines follow the model's column order, not the order of the row's cells.
            for (col in model.cols) {
                // Each line reads "name: value". For example, a column named Owner shows "Owner: "
                // followed by cellText's result for this row.
                Text(
                    "${col.name}: ${cellText(col, row.cells[col.id], chat)}",
                    Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
