/*
 * Editable column fields; an empty id marks a column being added.
 */
package com.selbelor.meet.docs

data class DocsColumnDraft(
    val id: String,
    val name: String,
    val type: String,
    val choices: String,
) {
    val adding: Boolean get() = id.isEmpty()
}
