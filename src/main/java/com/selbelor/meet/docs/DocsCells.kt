package com.selbelor.meet.docs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Renders each column of the row as a labeled line.
@Composable
fun DocsListRowCard(
    model: DocsListModel,
    row: DocsListRow,
    chat: DocsChat,
) {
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

/**
 * The words one cell shows: a person column's principal as its display name, a checkbox as Yes
 * or No, any other text as stored. A row without the cell shows nothing.
 */
fun cellText(col: DocsListColumn, value: DocsCellValue?, chat: DocsChat): String = when (value) {
    null -> ""
    is DocsCellValue.Bool -> if (value.value) "Yes" else "No"
    is DocsCellValue.Text -> if (col.type == "person" && value.value.isNotEmpty()) chat.displayName(value.value) else value.value
}
