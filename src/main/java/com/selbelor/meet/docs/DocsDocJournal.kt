/*
 * Holds one document's serializable journal: counters, journal entries, batches, accepted rows and
 * verdicts. Everything is mutable in place, the two batch lookups return the first match in list
 * order, and deepCopy gives a snapshot whose collections can change without touching this one.
 */
package com.selbelor.meet.docs

import kotlinx.serialization.Serializable

/** The whole per-doc journal. */
@Serializable
data class DocsDocJournal(
    var nextJid: Long = 1,
    var nextBatch: Long = 1,
    var g: Long = 0,
    var entries: MutableList<DocsJournalEntry> = mutableListOf(),
    var batches: MutableList<DocsBatchRecord> = mutableListOf(),
    var accepted: MutableList<DocsAcceptedRow> = mutableListOf(),
    var newType: String? = null,
    var sent: Long = 0,
    var verdicts: MutableMap<String, Boolean> = mutableMapOf(),
    var kind: String = "",
) {
    /** The first batch in the posted state, if any. */
    val outstanding: DocsBatchRecord?
        get() = batches.firstOrNull { it.state == DocsBatchRecord.State.posted }

    /** The first batch still being formed, if any. */
    val forming: DocsBatchRecord?
        get() = batches.firstOrNull { it.state == DocsBatchRecord.State.forming }

    /**
     * Builds new lists and map so that adding or removing items on the copy leaves the original
     * alone; batches are also copied one by one, while entries and accepted rows keep the same
     * element objects.
     */
    fun deepCopy(): DocsDocJournal = DocsDocJournal(
        nextJid,
        nextBatch,
        g,
        ArrayList(entries),
        ArrayList(batches.map { it.copy() }),
        ArrayList(accepted),
        newType,
        sent,
        LinkedHashMap(verdicts),
        kind,
    )
}
