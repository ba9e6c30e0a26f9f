package com.selbelor.meet.docs

/**
 * Name, type and options of one column.
 */
data class DocsColumnForm(
    val name: String,
    val type: String,
    val options: List<String>,
)
