package com.selbelor.meet.docs

// One row of a docs list. A pure data holder, no view dependencies.
//
// stable: 8
data class DocsListRow(
    val index: Int,
    val rowID: String,
    val cells: Map<String, DocsCellValue>,
) {
    // The row's index doubles as its id.
    val id: Int
        get() = index
}
