package com.selbelor.meet.docs

// The list read into a renderable model. A pure data holder, no view
// dependencies.
//
// stable: 0
data class DocsListModel(
    val cols: List<DocsListColumn> = emptyList(),
    val rows: List<DocsListRow> = emptyList(),
)
