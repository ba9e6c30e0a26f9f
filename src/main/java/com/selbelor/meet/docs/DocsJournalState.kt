/*
 * Serializable holder of per-document journals keyed by string.
 */
package com.selbelor.meet.docs

import kotlinx.serialization.Serializable

@Serializable
data class DocsJournalState(
    var docs: MutableMap<String, DocsDocJournal> = mutableMapOf(),
) {
    /**
     * Builds a new map, so key changes on the copy don't reach this one.
     */
    fun deepCopy(): DocsJournalState {
        return DocsJournalState(
            docs = docs.mapValuesTo(mutableMapOf()) { it.value.deepCopy() }
        )
    }
}
