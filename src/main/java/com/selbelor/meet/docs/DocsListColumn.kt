package com.selbelor.meet.docs

// A column in a docs list. A pure data holder, no view dependencies.
//
// stable: 8
data class DocsListColumn(
    val id: String,
    val name: String,
    val type: String,  // one of DocsLimits.colTypes
    val options: List<String>,
    val index: Int,
)
